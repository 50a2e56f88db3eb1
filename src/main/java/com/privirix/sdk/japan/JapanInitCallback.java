/*
 * Once the purchase catalog loads, runs the delegate's Google/billing, Facebook, Twitter and guest
 * setup in that order, then sets initFinished last.
 */
package com.privirix.sdk.japan;

import com.privirix.sdk.addition.purchase.PurchaseInitCallbackInterface;

class JapanInitCallback implements PurchaseInitCallbackInterface{
    final JapanDelegate delegate;
    JapanInitCallback(JapanDelegate delegate){
        this.delegate = delegate;
    }

    @Override
    public void OnInitSuccess() {
        delegate.googleInit();
        delegate.facebookInit();
        delegate.twitterInit();
        delegate.guestInit();
        JapanDelegate.initFinished = 1;
    }
}
