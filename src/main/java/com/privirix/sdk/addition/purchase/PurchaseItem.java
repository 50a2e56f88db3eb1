/*
 * Plain data record for one purchasable item, filled from one JSON entry; optional fields stay
 * null or 0 when that entry lacks them.
 */
package com.privirix.sdk.addition.purchase;

/**
 * 内购项目
 */
public class PurchaseItem {
    public String sku;
    public String name;
    public String desc;
    public String icon;
    public String currency;
    public String price_usd;
    public String price;
    public int type;
    public int amount;
    public int subscription;
    public String country;
    public String channel;
    public String unitName;
    public int isMonth;
}
