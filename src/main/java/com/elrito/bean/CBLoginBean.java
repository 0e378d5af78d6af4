/*
 * The login reply: a CBTokenBean plus a tracking id string.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBLoginBean implements Serializable {

    public CBTokenBean token;
    public String trackingId;
}
