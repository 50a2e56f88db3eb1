// Stand-in for Google Play Billing's client (the 2.x calls this SDK makes). No store is reached:
// it connects at once, knows each requested SKU, holds the purchases in OWNED by SKU type (none
// unless a test puts one there) and answers every billing flow as unpaid. Listeners are called
// later on the main thread, as the real client calls them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingClient {
    /** The purchases the store holds for this user, by SKU type. */
    public static final Map<String, List<Purchase>> OWNED = new HashMap<>();

    static {
        OWNED.put(SkuType.INAPP, new ArrayList<Purchase>());
        OWNED.put(SkuType.SUBS, new ArrayList<Purchase>());
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_DISCONNECTED = -1;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        later(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    /**
     * Answers OK for any feature name once connected, where Play Billing answers per feature and
     * device.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                // Each SkuDetails holds only productId and type; Play's also carry price and title
                // from the store.
                details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"" + params.getSkuType() + "\"}"));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        later(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases;
        synchronized (OWNED) {
            purchases = new ArrayList<>(OWNED.get(skuType));
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), purchases);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        later(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        // Reports OK even when no owned purchase has the token, where Play Billing answers with an
        // error code.
        takeOwned(SkuType.INAPP, token);
        later(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result(BillingResponseCode.OK), token);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        // A token matching no subscription still gets OK here, where Play Billing reports an
        // error.
        Purchase owned = takeOwned(SkuType.SUBS, params.getPurchaseToken());
        if (owned != null) {
            synchronized (OWNED) {
                OWNED.get(SkuType.SUBS).add(owned.acknowledged());
            }
        }
        later(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            }
        });
    }

    private static Purchase takeOwned(String skuType, String token) {
        synchronized (OWNED) {
            for (Iterator<Purchase> it = OWNED.get(skuType).iterator(); it.hasNext(); ) {
                Purchase purchase = it.next();
                if (purchase.getPurchaseToken().equals(token)) {
                    it.remove();
                    return purchase;
                }
            }
        }
        return null;
    }
}
