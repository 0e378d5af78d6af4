/*
 * Wraps the list of staging entries, each a staging id with a contact; the list is empty when the
 * bean is built.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CSSyncStagingListsBean implements Serializable {

    public List<CSSyncStagingListBean> syncStagingList = new ArrayList<CSSyncStagingListBean>();
}
