/*
 * Pairs an external source id with its source context string.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBExternalSourceBean implements Serializable {

    public String externalSourceId;
    public String sourceContext;
}
