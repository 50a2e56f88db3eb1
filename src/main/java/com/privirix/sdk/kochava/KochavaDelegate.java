/*
 * Forwards the game's analytics events to the Kochava tracker, as an addition that also answers
 * the data-analysis interface. onCreate configures the tracker with the app GUID from the
 * manifest; recordEvent then turns four known event IDs into tracker events and ignores the rest.
 * Referral broadcasts handed to onReceive are passed on to Kochava's own receiver.
 */
package com.privirix.sdk.kochava;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.kochava.base.ReferralReceiver;
import com.kochava.base.Tracker;
import com.privirix.sdk.QCAddition;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IDataAnalyzeSupport;
import com.privirix.sdk.addition.purchase.PurchaseItem;
import com.privirix.sdk.addition.purchase.PurchaseUtil;

import java.util.Map;
import java.util.Objects;

public class KochavaDelegate extends QCAddition implements IDataAnalyzeSupport {

    @Override
    public void onCreate(Bundle bundle) {
        // Takes the application context from ToolUtil.currentActivity, so that field must be
        // non-null by the time onCreate runs.
        Tracker.configure(new Tracker.Configuration(ToolUtil.currentActivity.getApplicationContext())
                .setAppGuid(ToolUtil.FindManifestData("KochavaAppGUID")));
    }

    @Override
    public void recordEvent(Map<String, String> param) {
        String eventID = "";
        // Event IDs match without regard to case, and a missing eventID falls through every
        // branch, so nothing is sent.
        if (param.containsKey("eventID")) {
            eventID = param.get("eventID");
        }
        if ("register".equalsIgnoreCase(eventID)) {
            String accountName = "";
            if (param.containsKey("account")) {
                // requireNonNull throws if the key is present but maps to null; an absent key
                // sends an empty string instead.
                accountName = Objects.requireNonNull(param.get("account"));
            }
            Tracker.sendEvent(new Tracker.Event("Register").addCustom("account", accountName));
        } else if ("showAd".equalsIgnoreCase(eventID)) {
            String source = "";
            if (param.containsKey("source")) {
                source = Objects.requireNonNull(param.get("source"));
            }
            Tracker.sendEvent(new Tracker.Event("ShowAd").addCustom("source", source));
        } else if ("instanceClearance".equalsIgnoreCase(eventID)) {
            String instanceID = "";
            if (param.containsKey("instanceId")) {
                instanceID = Objects.requireNonNull(param.get("instanceId"));
            }
            // The instance ID names the event itself and is also attached as a custom field, so
            // each instance produces its own event name.
            Tracker.sendEvent(new Tracker.Event(instanceID).addCustom("instanceId", instanceID));
        } else if ("purchase".equalsIgnoreCase(eventID)) {
            String skuId = "";
            if (param.containsKey("sku_id")) {
                skuId = param.get("sku_id");
            }
            PurchaseItem item = PurchaseUtil.findPurchase(skuId);
            // An SKU that findPurchase does not know sends nothing.
            if (item == null) return;

            // Subscriptions are sent as the subscribe standard event type (19), one-off purchases
            // as the purchase type (6).
            // Double.parseDouble throws on a non-numeric price, and nothing here catches it.
            if (item.subscription == 1) {
                Tracker.sendEvent(new Tracker.Event(19)
                        .setPrice(Double.parseDouble(item.price))
                        .setName(item.name)
                        .setCurrency(item.currency));
            } else {
                Tracker.sendEvent(new Tracker.Event(6)
                        .setPrice(Double.parseDouble(item.price))
                        .setName(item.name)
                        .setCurrency(item.currency));
            }
        }

    }

    /**
     * Builds a new ReferralReceiver for each call and passes it the context and intent unchanged.
     */
    public void onReceive(Context context, Intent intent) {
        ReferralReceiver receiver = new ReferralReceiver();
        receiver.onReceive(context, intent);
    }
}
