/*
 * Serializable job entry whose nested value is created non-null and holds organization, title,
 * industry and a primary flag. CBContactBean.getCompany and getTitle read that value from the
 * first job without a null check.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CBContactJobBean implements Serializable {

    public boolean isblocked;
    public boolean starred;
    public String type;
    public CBContactJobValueBean value = new CBContactJobValueBean();
    public ArrayList<String> sourceContexts = new ArrayList<String>();
    public String state;

	public static class CBContactJobValueBean implements Serializable {

        public String organization;
        public String title;
        public String industry;
        public boolean isPrimary;
	}

}
