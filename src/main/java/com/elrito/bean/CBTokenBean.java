/*
 * Serializable login token that CBAccountManager stores as JSON, comparing expiresOn with the
 * current time in milliseconds.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBTokenBean implements Serializable {

    public String value;
    public long createdOn;
    public long expiresOn;
}
