/*
 * One social profile entry with the usual flags. Its profile type and url sit in a nested value
 * object, which exists from construction so callers can fill it without a null check.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBSocialProfileBean implements Serializable {

    public boolean isblocked;
    public boolean starred;
    public String type;
    /**
     * Starts as an empty instance, because callers set its fields right after creating the bean.
     */
    public CBSocialProfileValueBean value = new CBSocialProfileValueBean();
    public ArrayList<String> sourceContexts = new ArrayList<String>();
    public String state;

    /**
     * Profile type and url strings, both null until set.
     */
    public static class CBSocialProfileValueBean implements Serializable {

        public String profileType;
        public String url;
    }
}
