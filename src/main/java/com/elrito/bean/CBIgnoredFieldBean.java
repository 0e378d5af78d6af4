package com.elrito.bean;

import java.io.Serializable;

/**
 * Only used as the element type of CBContactBean.ignoredFields; no members are read.
 */
public class CBIgnoredFieldBean implements Serializable {
}
