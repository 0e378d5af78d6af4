/*
 * Serializable holder for one boolean, isUsIpAddress, with no behaviour.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBGeoIPBean implements Serializable {

    public boolean isUsIpAddress;
}
