/*
 * One instant-messaging entry with the usual flags; its source list starts empty rather than null.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBImBean implements Serializable {

    public boolean isblocked;
    public boolean starred;
    public String type;
    public String value;
    public ArrayList<String> sourceContexts = new ArrayList<String>();
    public String state;
}
