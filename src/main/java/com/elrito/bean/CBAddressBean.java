/*
 * One address entry of a contact with its per-entry flags. The address lines sit in a nested value
 * object, and an optional nested point carries coordinates. Every class here is Serializable, with
 * public fields that Gson fills by name.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBAddressBean implements Serializable {

    public boolean isblocked;
    public boolean starred;
    public String type;
    /**
     * Starts as an empty instance, because callers set its fields right after creating the bean.
     */
    public CBAddressValueBean value = new CBAddressValueBean();
    /**
     * Starts as an empty list, not null, so a new bean can be added to straight away.
     */
    public ArrayList<String> sourceContexts = new ArrayList<String>();
    public String state;

    public static class CBAddressValueBean implements Serializable {

        public String address1;
        public String address2;
        public String city;
        public String stateOrProvince;
        public String postalCode;
        public String countryName;
        /**
         * Null unless the server sends it. CBSigCapData stores it as a JSON column.
         */
        public CBAddressBean.CBGeoDataBean geoData;
    }

    /**
     * Coordinates as doubles; a point built without them holds 0.0 for both.
     */
    public static class CBGeoDataBean implements Serializable {

        public double latitude;
        public double longitude;
    }
}
