/*
 * Reports whether the operation on one staging id succeeded; success reads false until set.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CSSyncStagingDeleteStatusBean implements Serializable {

    public boolean success;
    public String syncStagingId;
}
