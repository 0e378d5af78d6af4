/*
 * Same fields as CBLoginBean: a token bean and a tracking id.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBSSOLoginBean implements Serializable {

    public CBTokenBean token;
    public String trackingId;
}
