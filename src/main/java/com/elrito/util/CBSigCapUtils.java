/*
 * Answers reverse lookups on two integer-keyed maps that CBExternalPrincipalsManager holds as
 * static fields. Each method touches the manager's singleton first, then walks the map's entries
 * in order and returns the key of the first entry whose value matches.
 */
package com.elrito.util;

import com.elrito.core.CBExternalPrincipalsManager;

import java.util.Map;

/**
 * Reverse lookups in the network tables of CBExternalPrincipalsManager. Both return -1 when no
 * entry matches.
 */
public class CBSigCapUtils {

    /**
     * The account key whose scan context is ctx, for example "EmailScanGmail1" gives 11.
     */
    public static int getKeyFromValueScanContext(String ctx) {
        // The returned instance is not used; the call runs getInstance before SCAN_CONTEXT is
        // read.
        CBExternalPrincipalsManager.getInstance();
        for (Map.Entry<Integer, String> entry : CBExternalPrincipalsManager.SCAN_CONTEXT.entrySet()) {
            // When several keys share a value, the first one in the map's iteration order wins.
            if (entry.getValue().equals(ctx)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * The email-scan key paired with an account key, for example 11 gives 201.
     */
    public static int getKeyFromValueScan(int accountKey) {
        CBExternalPrincipalsManager.getInstance();
        for (Map.Entry<Integer, Integer> entry : CBExternalPrincipalsManager.SCAN.entrySet()) {
            // getValue() is an Integer and accountKey an int, so the value is unboxed and compared
            // by number, not by reference.
            if (entry.getValue() == accountKey) {
                return entry.getKey();
            }
        }
        return -1;
    }
}
