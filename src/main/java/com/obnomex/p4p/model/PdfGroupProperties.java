package com.obnomex.p4p.model;

/**
 * A group's properties; the unique key is the group code, such as "MAZBS".
 */
public class PdfGroupProperties {

    private final String mUniqueKey;

    public PdfGroupProperties(String uniqueKey) {
        mUniqueKey = uniqueKey;
    }

    public String getUniqueKey() {
        return mUniqueKey;
    }
}
