/*
 * Wraps a list of staging statuses, one success flag per staging id; the list is empty when the
 * bean is built.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CSContactResponseBean implements Serializable {

    public List<CSSyncStagingDeleteStatusBean> syncStagingStatusList = new ArrayList<CSSyncStagingDeleteStatusBean>();
}
