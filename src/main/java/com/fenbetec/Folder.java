/*
 * A serializable card folder that holds its id and, for a special folder, its special type. Only
 * the type can be changed after creation.
 */
package com.fenbetec;

import java.io.Serializable;

/**
 * A card folder. A special folder (such as All Cards) is named by its special type.
 */
public class Folder implements Serializable {

    private long id;
    private String specialType;

    public long getId() {
        return id;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }
}
