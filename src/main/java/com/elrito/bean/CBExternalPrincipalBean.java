/*
 * Wraps a list of external principals that is empty, not null, when the bean is built.
 */
package com.elrito.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CBExternalPrincipalBean implements Serializable {

    public List<CBExternalPrincipal> externalPrincipals = new ArrayList<CBExternalPrincipal>();
}
