/*
 * Holds the process-wide catalog of purchase items and calls the pre-purchase service. init loads
 * the catalog on a background thread from a URL or an asset named in manifest data and parses the
 * JSON purchases array into PurchaseItem objects under a lock on the list. It then notifies the
 * registered callback, or retries after two seconds if loading fails. The lookup methods read the
 * same list under the same lock. PrePurchase and PrePurchaseWithSign post a transaction's fields
 * on their own thread and report through a handler, so handlers normally run off the calling
 * thread.
 */
package com.privirix.sdk.addition.purchase;

import android.os.Handler;
import android.os.Looper;

import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 购买信息表
 */
public class PurchaseUtil {

    /**
     * Read by the loader thread after each successful load; a callback set after a load has
     * finished is not called for that load.
     */
    private static PurchaseInitCallbackInterface InitCallback;

    /**
     * 所有的购物信息
     */
    private static List<PurchaseItem> allPurchaseItem = new ArrayList<PurchaseItem>();

    /**
     * Each call starts a new loader thread, and a successful load replaces the whole list, so
     * repeated calls reload the catalog.
     */
    public static void init() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                QCLogger.d("Begin Load Purchase Info");
                // 内购信息文件URL地址
                String purchaseInfoFile = ToolUtil.FindManifestData("PurchaseInfoFile");
                // A missing key, or the literal placeholder {PurchaseInfoFile} in any letter case,
                // means no catalog is configured, and nothing is loaded or retried.
                if (purchaseInfoFile != null && !purchaseInfoFile.equalsIgnoreCase("{PurchaseInfoFile}")) {
                    QCLogger.d("PurchaseInfoFile is " + purchaseInfoFile);
                    try {
                        String textContent;
                        if (purchaseInfoFile.contains("http://") || purchaseInfoFile.contains("https://")) { //远程文件调取
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new KeyValuePair("bundle_id", ToolUtil.GetBundleIdentifier()));
                            params.add(new KeyValuePair("ver", ToolUtil.GetBundleVersion()));
                            params.add(new KeyValuePair("build", String.valueOf(ToolUtil.GetBundleVersionCode())));
                            textContent = ToolUtil.ToWebService(purchaseInfoFile, "POST", params);
                        } else { //assets文件调取
                            InputStream in = ToolUtil.currentActivity.getResources().getAssets().open(purchaseInfoFile);
                            // The buffer is sized from available(), filled by one read, and then
                            // decoded as UTF-8.
                            int length = in.available();
                            byte[] buffer = new byte[length];
                            in.read(buffer);
                            in.close();
                            textContent = EncodingUtils.getString(buffer, "UTF-8");
                        }

                        QCLogger.d("PurchaseInfo: \r\n " + textContent);
                        // The text must be a JSON object with a purchases array, and each entry
                        // needs sku, name, desc, currency, price, type and amount; a missing one
                        // throws and sends control to the retry path.
                        JSONObject infoJSON = new JSONObject(textContent);
                        JSONArray purchases = infoJSON.getJSONArray("purchases");
                        // Clearing and refilling under the list lock makes readers that lock the
                        // same list wait until the refill ends.
                        synchronized (allPurchaseItem) {
                            allPurchaseItem.clear();
                            for (int i = 0; i < purchases.length(); i++) {
                                JSONObject itemJSON = purchases.getJSONObject(i);
                                PurchaseItem purchaseItem = new PurchaseItem();
                                purchaseItem.sku = itemJSON.getString("sku");
                                purchaseItem.name = itemJSON.getString("name");
                                purchaseItem.desc = itemJSON.getString("desc");
                                purchaseItem.currency = itemJSON.getString("currency");
                                purchaseItem.price = itemJSON.getString("price");
                                purchaseItem.type = itemJSON.getInt("type");
                                purchaseItem.amount = itemJSON.getInt("amount");
                                // Optional fields are read only when present, so absent ones keep
                                // their defaults of null or 0.
                                if (itemJSON.has("subscription"))
                                    purchaseItem.subscription = itemJSON.getInt("subscription");
                                if (itemJSON.has("country"))
                                    purchaseItem.country = itemJSON.getString("country");
                                if (itemJSON.has("channel"))
                                    purchaseItem.channel = itemJSON.getString("channel");
                                if (itemJSON.has("price_usd"))
                                    purchaseItem.price_usd = itemJSON.getString("price_usd");
                                if (itemJSON.has("icon"))
                                    purchaseItem.icon = itemJSON.getString("icon");
                                if (itemJSON.has("unitName"))
                                    purchaseItem.unitName = itemJSON.getString("unitName");
                                if (itemJSON.has("isMonth"))
                                    purchaseItem.isMonth = itemJSON.getInt("isMonth");

                                allPurchaseItem.add(purchaseItem);
                            }
                        }
                        // 数据加载完毕，如果此时有相关对象请求则调用回调
                        QCLogger.d("在PurchaseUtil中注册回调之前");
                        // The callback runs on this loader thread, not on the main thread.
                        if (InitCallback != null) {
                            QCLogger.d("在PurchaseUtil中注册回调");
                            InitCallback.OnInitSuccess();
                        }
                    } catch (Exception ex) {
                        QCLogger.i(ex.toString());
                        QCLogger.i("读取内购配置文件失败, 2秒后重新获取");
                        // The retry is posted to the main looper after 2000 ms and calls init
                        // again, which starts a fresh thread, so a failing source is retried every
                        // two seconds until a load succeeds.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                PurchaseUtil.init();
                            }
                        }, 2000);
                    }
                } else {
                    QCLogger.d("Not found Purchase Info File");
                }
            }
        });
        thread.start();
    }

    /**
     * Only one callback is kept: a later call replaces the earlier one, and passing null clears
     * it.
     */
    public static void SetCallback(PurchaseInitCallbackInterface callback) {
        QCLogger.d("给InitCallback赋值");
        InitCallback = callback;
    }

    /**
     * 向游戏 SDK发送交易信息请求,无签名结果
     *
     * @param platform   平台字符串
     * @param payChannel 支付渠道字符串
     * @param trans      交易信息
     * @param handler    反馈Handler
     */
    public static void PrePurchase(String platform, String payChannel, PurchaseTransaction trans, final PrePurchaseHandler handler) {
        // Delegates to the five-argument overload with an empty pay type.
        PurchaseUtil.PrePurchase("", platform, payChannel, trans, handler);
    }

    /**
     * 向游戏 SDK发送交易信息请求,无签名结果
     *
     * @param payType    支付类型
     * @param platform   平台字符串
     * @param payChannel 支付渠道字符串
     * @param trans      交易信息
     * @param handler    反馈Handler
     */
    public static void PrePurchase(final String payType, final String platform, final String payChannel, final PurchaseTransaction trans, final PrePurchaseHandler handler) {
        String purchasePreURL = ToolUtil.FindManifestData("PurchasePreURL");
        // When no pre-purchase URL is configured, the handler is called at once on the caller's
        // thread with SUCCESS and the unchanged transaction, so preOrder stays equal to order.
        if (purchasePreURL == null || purchasePreURL.equalsIgnoreCase("{PurchasePreURL}")) {
            QCLogger.d("Not found Purchase Pre URL Define");
            handler.handle(QCErrorCode.SUCCESS.ordinal(), trans); // 为了完成后续流程,实际为SUCCESS
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                Map<String, String> transData = trans.toMap();

                // 基础条件
                params.add(new KeyValuePair("pay_type", (payType == null) ? "" : payType));
                // A null platform defaults to "qc", and a null pay type or channel becomes an
                // empty string.
                params.add(new KeyValuePair("platform", (platform == null) ? "qc" : platform));
                params.add(new KeyValuePair("payChannel", (payChannel == null) ? "" : payChannel));

                // 数据转换
                for (String key : transData.keySet()) {
                    // These pairs follow HashMap iteration order, so the order of the transaction
                    // fields in the request is not fixed.
                    params.add(new KeyValuePair(key, transData.get(key)));
                }

                // 发送未签名的请求信息
                String textContent = ToolUtil.ToWebService(purchasePreURL, "POST", params);
                // A reply that is not JSON, or that lacks an integer error field, lands in the
                // catch and is reported as SYSTEM_ERROR.
                try {
                    JSONObject result = new JSONObject(textContent);
                    int status = result.getInt("error");

                    // The server's error value is compared with the ordinal of SUCCESS. On
                    // success, preOrder is overwritten and extra is stored through AddData
                    // (optString gives "" when extra is absent); any other status passes the
                    // transaction on unchanged.
                    if (status == QCErrorCode.SUCCESS.ordinal()) {
                        trans.preOrder = result.getString("preOrder");
                        trans.AddData("extra", result.optString("extra"));
                    }

                    // The handler is called on this worker thread with the server's own status
                    // value.
                    handler.handle(status, trans);
                } catch (Exception ex) {
                    QCLogger.i(ex);
                    handler.handle(QCErrorCode.SYSTEM_ERROR.ordinal(), trans);
                }
            }
        };

        // Start Threading
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * 向游戏 SDK发送交易信息请求,带签名结果
     *
     * @param notify_url 通知地址
     * @param platform   平台字符串
     * @param payChannel 支付渠道字符串
     * @param trans      交易信息
     * @param handler    反馈Handler
     */
    public static void PrePurchaseWithSign(final String notify_url, final String platform, final String payChannel, final PurchaseTransaction trans, final PrePurchaseHandlerWithSign handler) {
        String purchasePreURL = ToolUtil.FindManifestData("PurchasePreURL");
        // Same fallback as PrePurchase when no URL is configured, with a null sign.
        if (purchasePreURL == null || purchasePreURL.equalsIgnoreCase("{PurchasePreURL}")) {
            QCLogger.d("Not found Purchase Pre URL Define");
            handler.handle(QCErrorCode.SUCCESS.ordinal(), trans, null); // 为了完成后续流程,实际为SUCCESS
            return;
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                Map<String, String> transData = trans.toMap();

                // 基础条件
                params.add(new KeyValuePair("platform", (platform == null) ? "qc" : platform));
                // Unlike PrePurchase, no pay_type is sent, and notify_url is added, as an empty
                // string when null.
                params.add(new KeyValuePair("payChannel", (payChannel == null) ? "" : payChannel));
                params.add(new KeyValuePair("notify_url", (notify_url == null) ? "" : notify_url));

                // 数据转换
                for (String key : transData.keySet()) {
                    params.add(new KeyValuePair(key, transData.get(key)));
                }

                // 发送未签名的请求信息
                String textContent = ToolUtil.ToWebService(purchasePreURL, "POST", params);
                try {
                    JSONObject result = new JSONObject(textContent);
                    int status = result.getInt("error");
                    // sign is read with getString before the status check, so a reply without
                    // sign, even an error reply, is reported as SYSTEM_ERROR with a null sign.
                    String sign = result.getString("sign");
                    if (status == QCErrorCode.SUCCESS.ordinal()) {
                        trans.preOrder = result.getString("preOrder");
                    }

                    // The sign is passed on whatever the status; preOrder changes only on success.
                    handler.handle(status, trans, sign);
                } catch (Exception ex) {
                    QCLogger.i(ex);
                    handler.handle(QCErrorCode.SYSTEM_ERROR.ordinal(), trans, null);
                }
            }
        };

        // Start Threading
        Thread thread = new Thread(r);
        thread.start();
    }

    /**
     * 购物信息列表迭代器
     *
     * @return 购物信息迭代器实例
     */
    public static Iterator<PurchaseItem> iterator() {
        // The iterator walks a copy taken under the lock, so a reload during iteration does not
        // disturb it.
        synchronized (allPurchaseItem) {
            return new ArrayList<PurchaseItem>(allPurchaseItem).iterator();
        }
    }

    /**
     * 根据类型和数量查找PurchaseItem
     *
     * @param type   类型: 依赖于具体平台的类型
     * @param amount 数量: 依赖于具体平台的数量
     * @return 对应的购物信息
     */
    public static PurchaseItem findPurchase(int type, int amount) {
        // Returns the first item, in catalog order, whose type and amount both match, or null;
        // e.g. two entries with type 1 and amount 100 yield the earlier one.
        synchronized (allPurchaseItem) {
            for (PurchaseItem purchase : allPurchaseItem) {
                if (purchase.type == type && purchase.amount == amount) return purchase;
            }
            return null;
        }
    }

    /**
     * 根据类型和数量查找多个PurchaseItem
     *
     * @param type   类型: 依赖于具体平台的类型
     * @param amount 数量: 依赖于具体平台的数量
     * @return 对应的购物信息列表
     */
    public static PurchaseItem[] findPurchases(int type, int amount) {
        // Collects every matching item in catalog order and returns an empty array, not null, when
        // none match.
        List<PurchaseItem> result = new ArrayList<PurchaseItem>();
        synchronized (allPurchaseItem) {
            for (PurchaseItem purchase : allPurchaseItem) {
                if (purchase.type == type && purchase.amount == amount)
                    result.add(purchase);
            }
            return result.toArray(new PurchaseItem[result.size()]);
        }
    }

    /**
     * 通过sku字符串获得购物信息
     *
     * @param sku 物品SKU
     * @return 购物信息
     */
    public static PurchaseItem findPurchase(String sku) {
        // The SKU comparison ignores case, and the first match in catalog order is returned, or
        // null if none matches.
        synchronized (allPurchaseItem) {
            for (PurchaseItem purchase : allPurchaseItem) {
                if (purchase.sku.equalsIgnoreCase(sku)) return purchase;
            }
            return null;
        }
    }

    /**
     * 获得所有的Sku列表
     *
     * @return 所有已定义有的Sku数据列表,为空时none
     */
    public static String[] GetAllSkus() {
        List<String> purchaseArray = new ArrayList<String>();
        // The emptiness check runs under the lock, so a list being reloaded is read once it is
        // refilled.
        synchronized (allPurchaseItem) {
            // An empty catalog, for example before the first load finishes, yields null rather
            // than an empty array.
            if (allPurchaseItem == null || allPurchaseItem.size() == 0) {
                QCLogger.d("获取到的allPurchaseItem为空，检查PurchaseUtil");
                return null;
            }
            for (PurchaseItem purchase : allPurchaseItem) {
                // Blank SKUs are skipped and duplicates are dropped in first-seen order; contains
                // is case-sensitive, so SKUs A, a, A and "" give [A, a].
                if (purchase.sku == null || purchase.sku.equals("")) continue;
                QCLogger.d("item.sku得到的sku" + purchase.sku);
                if (purchaseArray.contains(purchase.sku)) continue;
                purchaseArray.add(purchase.sku);
            }
        }
        int size = purchaseArray.size();
        // If every SKU was blank, the result is also null.
        if (size == 0) return null;
        String[] result = new String[size];
        result = purchaseArray.toArray(result);
        return result;
    }
}
