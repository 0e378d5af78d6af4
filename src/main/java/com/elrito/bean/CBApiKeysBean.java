/*
 * Holds the Google and Microsoft client ids as two plain string fields.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBApiKeysBean implements Serializable {

    public String googleClientId;
    public String microsoftClientId;
}
