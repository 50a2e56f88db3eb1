/*
 * Wraps the Google Play Billing client to load product details into a cache, launch purchase
 * flows, list outstanding purchases, then consume or acknowledge each purchase and post it to a
 * server for verification. Client calls that go through executeServiceRequest reconnect first when
 * the client is not ready. Results flow back through BillingUpdatesListener: setup done, new
 * purchases, failures, outstanding purchases from queryPurchases, and purchases confirmed after
 * the server's reply. mSkuDetails must be filled by querySkuDetailsAsync before a product can be
 * bought, confirmed or listed, and mPayConfirmStatus decides whether purchase updates are handled
 * while a query is in progress.
 */
package com.privirix.sdk.japan;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.purchase.PurchaseTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class BillingManager implements PurchasesUpdatedListener {

    private final Activity mActivity; // 当前 Activity
    private final BillingUpdatesListener mBillingUpdatesListener;
    private BillingClient mBillingClient; // 谷歌内购客户端
    /**
     * Filled only by querySkuDetailsAsync; initiatePurchaseFlow reports an error, httpVerify
     * returns and queryPurchases skips the purchase when a SKU has no entry.
     */
    private Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    /**
     * queryPurchases sets LoginQuery and sets QueryCompleted itself only when nothing is
     * outstanding; otherwise the value stays until SetStatus changes it, and meanwhile
     * onPurchasesUpdated and further queries are ignored.
     */
    private PayConfirmStatus mPayConfirmStatus = PayConfirmStatus.NotLogin;

    public interface BillingUpdatesListener {
        public void onBillingClientSetupFinished();
        public void onPurchasesUpdated(List<Purchase> purchases);
        public void onPurchasesFailed(BillingResult result);

        public void onConfirmFinished(BillingResult result, Purchase purchase);
        public void onQueryPurchasesFinished(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        mSkuDetails.clear();
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        // onBillingClientSetupFinished is called only when setup returns OK; any other response
        // gives the listener no callback.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
        });
    }

    public void SetStatus(PayConfirmStatus status) {
        mPayConfirmStatus = status;
    }

    public PayConfirmStatus GetStatus() {
        return mPayConfirmStatus;
    }

    public boolean isSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
    
    //查询已经购买的项目
    public void queryPurchases() {
        // Guards against overlapping queries and marks that one is running, which also makes
        // onPurchasesUpdated drop results.
        if (mPayConfirmStatus.equals(PayConfirmStatus.LoginQuery)) {
            return;
        }
        mPayConfirmStatus = PayConfirmStatus.LoginQuery;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                List<Purchase> purchases = new ArrayList<>();
                // If the in-app query fails, the list starts empty so subscriptions can still be
                // reported.
                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchases = purchasesResult.getPurchasesList();
                }
                if (isSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        purchases.addAll(subscriptionResult.getPurchasesList());
                    }
                }
                List<Purchase> completePurchases = new ArrayList<>();

                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // Purchases whose SKU is not cached are skipped, so product details must
                        // be queried before this runs.
                        SkuDetails skuDetail = getSkuDetails(purchase.getSku());
                        if (skuDetail == null) {
                            continue;
                        }
                        // An acknowledged subscription needs nothing more; unacknowledged
                        // subscriptions and purchased in-app items are passed on for confirmation.
                        if (skuDetail.getType().equalsIgnoreCase(BillingClient.SkuType.SUBS) && purchase.isAcknowledged()) {
                            continue;
                        }

                        QCLogger.d(String.format("待处理的订单，sku : %s , orderId : %s", purchase.getSku(), purchase.getOrderId()));

                        completePurchases.add(purchase);
                    }
                }

                // With outstanding purchases the status stays LoginQuery, so new purchase updates
                // stay blocked until the caller changes it with SetStatus.
                if (completePurchases.size() == 0) {
                    mPayConfirmStatus = PayConfirmStatus.QueryCompleted;
                }

                // Called even with an empty list, so the listener always learns when a query it
                // started has finished.
                mBillingUpdatesListener.onQueryPurchasesFinished(completePurchases);
            }
        });
    }

    /**
     * executeOnSuccess runs only on an OK setup and is dropped otherwise; a disconnect does
     * nothing here, and the next executeServiceRequest reconnects.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK)
                {
                    // The billing client is ready.
                    if (executeOnSuccess != null)
                        executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (mPayConfirmStatus.equals(PayConfirmStatus.LoginQuery)) {
            return;
        }
        // Any non-OK code, including a user cancel, goes to onPurchasesFailed with the result
        // unchanged.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            mBillingUpdatesListener.onPurchasesFailed(result);
            return;
        }

        List<Purchase> completePurchases = new ArrayList<>();
        // Only PURCHASED entries are passed on, so pending purchases are filtered out and an
        // update with none reports nothing.
        for (int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                completePurchases.add(purchase);
            }
        }
        if (completePurchases.size() == 0) {
            return;
        }
        mBillingUpdatesListener.onPurchasesUpdated(completePurchases);
    }

    public void httpVerify(Purchase purchase, BillingResult result, PurchaseTransaction trans) {

        // The web request returns its reply synchronously, so it runs on its own thread rather
        // than the caller's.
        Runnable verifyTask = new Runnable() {
            @Override
            public void run() {
                ArrayList<NameValuePair> pairList = new ArrayList<NameValuePair>();

                SkuDetails skuDetails = mSkuDetails.get(purchase.getSku());
                // With no cached details for the SKU, nothing is sent and no callback or event
                // follows.
                if(skuDetails == null)
                    return;

                pairList.add(new KeyValuePair("originalJson", purchase.getOriginalJson()));
                pairList.add(new KeyValuePair("orderId", purchase.getOrderId()));
                pairList.add(new KeyValuePair("preOrder", trans.preOrder));
                pairList.add(new KeyValuePair("signature", purchase.getSignature()));

                pairList.add(new KeyValuePair("currency", skuDetails.getPriceCurrencyCode()));
                // Converts micros to units, for example 1990000 / 1000000.0f gives 1.99 and is
                // sent as "1.99".
                pairList.add(new KeyValuePair("price", String.valueOf(skuDetails.getOriginalPriceAmountMicros() / (1000.0f * 1000.0f))));
                pairList.add(new KeyValuePair("productType", skuDetails.getType()));

                // The endpoint comes from the manifest key "PurchaseNotify".
                String ret = ToolUtil.ToWebService(ToolUtil.FindManifestData("PurchaseNotify"), "POST", pairList);
                // An empty or null reply, like a reply without "ret", ends the task without a
                // callback or an event.
                if (ret == null || ret.length() == 0) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(ret);
                    if (!obj.has("ret")) {
                        return;
                    }
                    // "ret" of "0" confirms the purchase; any other number reports SYSTEM_ERROR,
                    // and a non-numeric value throws and is reported the same way in the catch.
                    if (Integer.parseInt(obj.optString("ret")) == 0) {
                        mBillingUpdatesListener.onConfirmFinished(result, purchase);
                    } else {
                        AdditionManager.handleEvent("purchase", QCErrorCode.SYSTEM_ERROR.ordinal());
                    }
                } catch (Exception e) {
                    QCLogger.i(e);
                    AdditionManager.handleEvent("purchase", QCErrorCode.SYSTEM_ERROR.ordinal());
                }
            }
        };

        new Thread(verifyTask).start();
    }


    /**
     * Used for subscriptions; an already acknowledged purchase returns here without server
     * verification.
     */
    private void acknowledgePurchase(final Purchase purchase, final Map<String, String> extras, final PurchaseTransaction trans) {
        if (purchase.isAcknowledged()) {
            return;
        }

        Map<String, String> payload = new HashMap<>();
        // The pre-order id is sent as a JSON developer payload so it stays tied to the purchase
        // token.
        payload.put("pre_order", trans.preOrder);
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .setDeveloperPayload(ToolUtil.ParseMapToJson(payload))
                        .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {
                QCLogger.d(String.format("onAcknowledgePurchaseResponse : %s, msg : %s", result.getResponseCode(), result.getDebugMessage()));
                // A failed acknowledgement stops here without verification or an error event.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                httpVerify(purchase, result,trans);
            }
        });
    }


    private void consumeAsync(final Purchase purchase, final Map<String, String> extras,final  PurchaseTransaction trans) {
        // Consumes a one-time product, then verifies the order with the server.
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                QCLogger.d(String.format("onConsumeResponse : %s，msg : %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
                // A failed consume stops here, so the order is not sent to the server.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                httpVerify(purchase, billingResult, trans);
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Map<String, String> payload = new HashMap<>();
                payload.put("pre_order", trans.preOrder);
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setDeveloperPayload(ToolUtil.ParseMapToJson(payload))
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        });
    }

    /**
     * Consumes in-app products so they can be bought again and acknowledges subscriptions, each
     * followed by server verification; the SKU's details must already be cached.
     */
    public void confirmPurchase(final Purchase purchase, Map<String, String> extras, PurchaseTransaction trans) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }

        String sku = purchase.getSku();
        SkuDetails skuDetails = mSkuDetails.get(sku);
        if (skuDetails.getType().equals(BillingClient.SkuType.INAPP)) {
            consumeAsync(purchase, extras, trans);
        } else if (skuDetails.getType().equals(BillingClient.SkuType.SUBS)) {
            acknowledgePurchase(purchase, extras,trans);
        }
    }


    /**
     * A SKU missing from the cache reports a purchase SYSTEM_ERROR instead of opening the flow.
     */
    public void initiatePurchaseFlow(final String skuId) {
        if (!mSkuDetails.containsKey(skuId)) {
            AdditionManager.handleEvent("purchase", QCErrorCode.SYSTEM_ERROR.ordinal());
            QCLogger.d("mSkuDetails 不包含 skuId : " + skuId);
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
                SkuDetails skuDetails = mSkuDetails.get(skuId);

                QCLogger.d(String.format("当前购买商品：%s", skuDetails.getSku()));

                billingFlowParamsBuilder.setSkuDetails(skuDetails);
                // The outcome of the flow arrives later in onPurchasesUpdated.
                mBillingClient.launchBillingFlow(mActivity, billingFlowParamsBuilder.build());
            }
        });
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
                skuDetailsParamsBuilder.setSkusList(skuList).setType(itemType);
                // Details arrive asynchronously, so the cache is filled only after this callback
                // runs, not when the method returns.
                mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult,
                                                             List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                    for (SkuDetails details : skuDetailsList) {
                                        QCLogger.d("商品详细信息获取成功 ： " + details.getSku());
                                        // 只缓存请求列表中的商品
                                        if (!skuList.contains(details.getSku())) {
                                            continue;
                                        }

                                        // A repeated SKU overwrites the earlier entry, keeping the
                                        // latest details.
                                        mSkuDetails.put(details.getSku(), details);
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Returns null for an uncached SKU; queryPurchases relies on that to skip it.
     */
    public SkuDetails getSkuDetails(String skuId) {
        if (!mSkuDetails.containsKey(skuId)) {
            return null;
        }
        return mSkuDetails.get(skuId);
    }

    private void executeServiceRequest(Runnable runnable) {
        // When the client is not ready, the request runs only after a reconnect that succeeds and
        // is dropped otherwise.
        if (mBillingClient.isReady()) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect.
            startServiceConnection(runnable);
        }
    }
}
