package com.privirix.sdk.addition.purchase;

public interface PrePurchaseHandler {
    /**
     * Called once per pre-purchase request with a QCErrorCode ordinal or the server's error value.
     */
    void handle(int status, PurchaseTransaction trans);
}
