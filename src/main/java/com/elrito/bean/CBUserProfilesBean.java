/*
 * First name, last name and email of a user, as plain strings.
 */
package com.elrito.bean;

import java.io.Serializable;

public class CBUserProfilesBean implements Serializable {

    public String firstName;
    public String lastName;
    public String email;
}
