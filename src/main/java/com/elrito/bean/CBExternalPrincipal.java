/*
 * One linked external account as plain fields: ids, context and token type strings, scan flags and
 * a contact count. The booleans read false and the ints 0 until set.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBExternalPrincipal implements Serializable {

    public String externalPrincipalId;
    public String contextType;
    /**
     * The network key; CBExternalPrincipalsManager uses it as a HashMap<Integer, ...> key.
     */
    public int contextTypeValue;
    public String tokenType;
    public String oAuthUserId;
    public boolean isEmailScan;
    public boolean isEmailScanEnabled;
    public boolean hasPendingDelete;
    public int totalContacts;
}
