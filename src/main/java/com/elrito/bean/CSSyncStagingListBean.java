/*
 * Pairs a staging id with the CBContactBean it holds.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CSSyncStagingListBean implements Serializable {

    public String syncStagingId;
    public CBContactBean contact;
}
