/*
 * Carries a single batch id string.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CSBatchBean implements Serializable {

    public String batchId;
}
