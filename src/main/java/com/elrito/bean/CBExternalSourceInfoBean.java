package com.elrito.bean;

import java.io.Serializable;

/**
 * Only used as the element type of CBContactBean.externalSourceInfoList; no members are read.
 */
public class CBExternalSourceInfoBean implements Serializable {
}
