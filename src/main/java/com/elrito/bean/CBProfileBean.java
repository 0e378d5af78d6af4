/*
 * Birth day, month and year as ints that read 0 until set, plus a state string and a source list
 * that starts empty.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBProfileBean implements Serializable {

    public int birthDay;
    public int birthMonth;
    public int birthYear;
    public ArrayList<String> sourceContexts = new ArrayList<String>();
    public String state;
}
