/*
 * Receives the pre-purchase status, the transaction and a signature, which may be null.
 */
package com.privirix.sdk.addition.purchase;

public interface PrePurchaseHandlerWithSign {
    void handle(int status, PurchaseTransaction trans, String sign);
}
