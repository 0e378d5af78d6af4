/*
 * Lists the operation mode of an email scan per context type. Each details entry pairs a context
 * type string with a mode object, and that object holds a mode string and a numeric step.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CSEmailScanOperationsResponseBean implements Serializable {

    public List<CSOperationsDetailsBean> operationsDetails = new ArrayList<CSOperationsDetailsBean>();

    /**
     * operationMode is a nested object, so it is null when an entry carries none.
     */
    public static class CSOperationsDetailsBean implements Serializable {

        public String contextType;
        public CSOperationModeBean operationMode;
    }

    public static class CSOperationModeBean implements Serializable {

        /**
         * "Initializing" while the scan of a context is still running.
         */
        public String mode;
        public long step;
    }
}
