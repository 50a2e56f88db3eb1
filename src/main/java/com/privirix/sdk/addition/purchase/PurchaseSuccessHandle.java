/*
 * Callback that receives a purchase order, its money amount and its currency.
 */
package com.privirix.sdk.addition.purchase;

public interface PurchaseSuccessHandle {
    void handle(String purchaseOrder, float purchase_money, String purchase_currency);
}
