/*
 * Notified on a background thread after the purchase items load successfully.
 */
package com.privirix.sdk.addition.purchase;

public interface PurchaseInitCallbackInterface {
    void OnInitSuccess();
}
