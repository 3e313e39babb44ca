package com.android.billingclient.api;

import java.util.List;

/** Part of the Play billing stand-in (see BillingClient): an owned purchase. */
public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String orderId;
    private final String purchaseToken;
    private final List<String> products;
    final String productType;
    boolean acknowledged;

    Purchase(String orderId, String purchaseToken, List<String> products, String productType) {
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.products = products;
        this.productType = productType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        // Always PURCHASED, unlike Play's library, which can also report PENDING or
        // UNSPECIFIED_STATE.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
