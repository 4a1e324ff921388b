package com.obnomex.p4p.model;

/** A product of the app: one issue bought by its product id. */
public class AboProduct {

    private final String mProductId;

    public AboProduct(String productId) {
        mProductId = productId;
    }

    public String getProductId() {
        return mProductId;
    }
}
