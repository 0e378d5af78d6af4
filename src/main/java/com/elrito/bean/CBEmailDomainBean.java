/*
 * Pairs a domain string with a type string, both null until set.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBEmailDomainBean implements Serializable {

    public String domain;
    public String type;
}
