/*
 * Holds one meta-data entry's name and value as plain mutable fields, with a check that both are
 * filled in.
 */
package com.prilania.cy.tool.model;

/**
 * The name and value of one meta-data entry of AndroidManifest.xml.
 */
public class MetaData {
    private String mName;
    private String mValue;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    /**
     * False when the name or the value is null or empty.
     */
    public boolean isValid() {
        // An empty string fails like null, but a string of only spaces passes.
        return null != mName && mName.length() > 0
                && null != mValue && mValue.length() > 0;
    }

    @Override
    public String toString() {
        return "MetaData{name='" + mName + "', value='" + mValue + "'}";
    }
}
