/*
 * Holds an id and a display name as two strings.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBPeopleMeBean implements Serializable {

    public String id;
    public String displayName;
}
