/*
 * Carries one purchase request: the account, role, server and order ids plus the chosen item.
 * toMap flattens these into string pairs, which PurchaseUtil posts to the pre-purchase service. A
 * separate extra-data map holds values added later, such as the server's extra field.
 */
package com.privirix.sdk.addition.purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * 金钱交易
 */
public class PurchaseTransaction {

    /**
     * 平台分配的帐号ID
     */
    public String account;
    /**
     * 游戏内角色ID
     */
    public String role;
    /**
     * 游戏内服务器ID
     */
    public String server;
    /**
     * 游戏内订单号
     */
    public String order;
    /**
     * 平台内订单号
     */
    public String preOrder;
    /**
     * 待进行购买的物品资料
     */
    public PurchaseItem item;

    /**
     * Kept apart from toMap's output, so entries added here are not part of the posted pairs.
     */
    private Map<String, String> dataMap = new HashMap<String, String>();

    public PurchaseTransaction(String account, String role, String server, String order, PurchaseItem item) {
        this.account = account;
        this.role = role;
        this.server = server;
        this.order = order;
        this.item = item;
        // preOrder starts equal to order and is replaced only when the pre-purchase server answers
        // with success.
        this.preOrder = order;
    }

    /**
     * 转换交易信息内容到map
     *
     * @return 信息map
     */
    public Map<String, String> toMap() {
        Map<String, String> result = new HashMap<String, String>();
        result.put("account", account);
        result.put("role", role);
        result.put("server", server);
        result.put("order", order);
        // With no item, only the four id keys are emitted; numeric fields become decimal strings,
        // e.g. amount 100 gives "100".
        if (item != null) {
            result.put("country", item.country);
            result.put("channel", item.channel);
            result.put("sku", item.sku);
            result.put("name", item.name);
            result.put("desc", item.desc);
            result.put("currency", item.currency);
            result.put("price", item.price);
            result.put("type", String.valueOf(item.type));
            result.put("amount", String.valueOf(item.amount));
            result.put("subscription", String.valueOf(item.subscription));
        }
        return result;
    }

    /**
     * 把额外的信息加入交易附加字典,以传递到平台方
     *
     * @param key   注意会有 transaction中的 map里的key重复的情况
     * @param value 要添加的值
     */
    public void AddData(String key, String value) {
        dataMap.put(key, value);
    }

    /**
     * 根据Key获得Data里的值数据,没有相关值的话,返回空字符串
     *
     * @param key 数据关键字
     * @return 值信息
     */
    public String GetData(String key) {
        // A missing key yields an empty string rather than null, but a key stored with a null
        // value still returns null.
        if (dataMap.containsKey(key)) {
            return dataMap.get(key);
        }
        return "";
    }
}
