package com.privirix.sdk.japan;

import static com.privirix.sdk.AppHarness.awaitEvent;
import static com.privirix.sdk.AppHarness.clearMessages;
import static com.privirix.sdk.AppHarness.json;
import static com.privirix.sdk.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.privirix.sdk.AppHarness;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.unity.UnityCall;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchases with the monthly limit, paid purchases, pending purchases and order records. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String SUCCESS = String.valueOf(QCErrorCode.SUCCESS.ordinal());
    private static final String SYSTEM_ERROR = String.valueOf(QCErrorCode.SYSTEM_ERROR.ordinal());
    /**
     * One player's account, server and role as JSON fields, spliced into request strings; requests
     * that leave out server or role are expected to fail.
     */
    private static final String USER = "\"account\":\"guest77\",\"server\":\"s1\",\"role\":\"hero\"";

    @Rule
    public final TestRule gameServer = AppHarness.gameServer();

    @Before
    public void setUp() throws Exception {
        // OWNED is static, so its lists are emptied before launch to drop purchases an earlier
        // test left there.
        for (List<Purchase> owned : BillingClient.OWNED.values()) {
            owned.clear();
        }
        AppHarness.launch(AppHarness.launcherClass());
        clearMessages();
    }

    private static Purchase purchase(String sku, String orderId) throws Exception {
        // The token is token- plus the order id, for example GPA.1 gives token-GPA.1, which
        // consume and acknowledge match against OWNED.
        return new Purchase(json("orderId", orderId, "productId", sku, "purchaseToken", "token-" + orderId,
                "purchaseState", Purchase.PurchaseState.PURCHASED), "signature-" + orderId);
    }

    /** The store reports the purchase paid: test code alone does this, never the billing stand-in. */
    private static void pay(Purchase purchase) throws Exception {
        Object japan = AppHarness.addition("Japan");
        // The field is found by name, so renaming mBillingManager in JapanDelegate makes
        // getDeclaredField throw NoSuchFieldException.
        Field billing = JapanDelegate.class.getDeclaredField("mBillingManager");
        billing.setAccessible(true);
        ((BillingManager) billing.get(japan)).onPurchasesUpdated(
                new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
    }

    /** What the game server says of the account's month on the server, setting its limit type first if given. */
    private static Map<String, String> monthOnServer(String account, String server, String limitType) {
        List<NameValuePair> params = Arrays.<NameValuePair>asList(new KeyValuePair("account", account),
                new KeyValuePair("server", server), new KeyValuePair("type", limitType));
        // A null limitType picks GetPurchaseLimit_URL and still sends the type pair with a null
        // value.
        String url = ToolUtil.FindManifestData(limitType == null ? "GetPurchaseLimit_URL" : "SetPurchaseLimit_URL");
        // The request goes to the game server directly with ToWebService, not through the SDK, so
        // checks see the server's own totals.
        return ToolUtil.ParseJsonToMap(ToolUtil.ToWebService(url, "POST", params));
    }

    private static Map<String, String> monthOnServer() {
        return monthOnServer("guest77", "s1", null);
    }

    private static void setLimit(int itemType, int count) {
        // limit_type is fixed at 1; in these tests each call ends in a purchase event, which
        // callers await before going on.
        UnityCall.eval("setPurchaseLimit", "{" + USER + ",\"limit_type\":\"1\",\"type\":\"" + itemType + "\",\"count\":\"" + count + "\"}");
    }

    @Test
    public void purchaseAsksForTheLimitThenOpensTheUnpaidBillingFlow() {
        UnityCall.eval("UnityPurchase", "{" + USER + ",\"type\":\"1\",\"count\":\"300\"}");
        Map<String, String> limit = awaitEvent("getpurchaselimit");
        assertEquals(SUCCESS, limit.get("errorCode"));
        // The limit reply echoes account and count and reports is_overdue 1 before any limit has
        // been set.
        assertEquals("1", limit.get("is_overdue"));
        assertEquals("guest77", limit.get("account"));
        assertEquals("300", limit.get("count"));

        setLimit(1, 300);
        assertEquals(SYSTEM_ERROR, awaitEvent("purchase").get("errorCode"));
        assertEquals("5000", monthOnServer().get("remainder_pay"));
    }

    @Test
    public void paidPurchaseIsPrePurchasedConsumedVerifiedAndCountedAgainstTheLimit() throws Exception {
        setLimit(1, 1500);
        awaitEvent("purchase");
        clearMessages();

        pay(purchase("wjdmx.gem.1500", "GPA.1"));
        Map<String, String> paid = awaitEvent("purchase");
        assertEquals(SUCCESS, paid.get("errorCode"));
        assertEquals("GPA.1", paid.get("order"));
        assertEquals("wjdmx.gem.1500", paid.get("sku"));
        assertEquals("3060", paid.get("price"));
        assertEquals("JPY", paid.get("currency"));
        assertEquals("1500", paid.get("amount"));
        // The 1500-gem order reports price 3060 JPY; the server counts it only after verification,
        // so waitFor polls month_pay.
        waitFor("the verified order to count", () -> "3060".equals(monthOnServer().get("month_pay")));

        clearMessages();
        UnityCall.eval("UnityPurchase", "{" + USER + ",\"type\":\"1\",\"count\":\"1500\"}");
        Map<String, String> limit = awaitEvent("getpurchaselimit");
        assertEquals(SUCCESS, limit.get("errorCode"));
        assertEquals("3060", limit.get("month_pay"));
        // remainder_pay is 5000 minus the 3060 paid, which gives 1940.
        assertEquals("1940", limit.get("remainder_pay"));
    }

    @Test
    public void paidSubscriptionIsAcknowledgedAndVerifiedForTheRecordedUser() throws Exception {
        monthOnServer("guest88", "s2", "2");
        // Limit type 2 is set for guest88 on s2, and the acclogin event records guest88, s2 and
        // mage as the user for the later verification.
        UnityCall.eval("UnityDataAnalyze", "{\"eventID\":\"acclogin\",\"account\":\"guest88\",\"server\":\"s2\",\"role\":\"mage\"}");
        Purchase card = purchase("wjdmx.monthcard", "GPA.2");
        // The card must be in SUBS so acknowledgePurchase finds its token and puts back an
        // acknowledged copy, which is the only entry checked at get(0).
        BillingClient.OWNED.get(BillingClient.SkuType.SUBS).add(card);

        pay(card);
        waitFor("the verified subscription to count", () -> "610".equals(monthOnServer("guest88", "s2", null).get("month_pay")));
        assertTrue(BillingClient.OWNED.get(BillingClient.SkuType.SUBS).get(0).isAcknowledged());
    }

    @Test
    public void pendingPurchasesAtLoginAreCountedPerSkuThenConfirmed() throws Exception {
        List<Purchase> owned = BillingClient.OWNED.get(BillingClient.SkuType.INAPP);
        // Two gem.60 orders and one gem.300 order wait unconsumed when the player logs in.
        owned.addAll(Arrays.asList(purchase("wjdmx.gem.60", "GPA.3"), purchase("wjdmx.gem.60", "GPA.4"), purchase("wjdmx.gem.300", "GPA.5")));

        UnityCall.eval("UnityDataAnalyze", "{" + USER + ",\"eventID\":\"login\"}");
        Map<String, String> pending = awaitEvent("confirmpurchase");
        // The login answers confirmpurchase with a count per SKU: 2 for wjdmx.gem.60 and 1 for
        // wjdmx.gem.300.
        assertEquals("2", pending.get("wjdmx.gem.60"));
        assertEquals("1", pending.get("wjdmx.gem.300"));

        monthOnServer("guest77", "s1", "1");
        UnityCall.eval("confirmPurchase", "{}");
        waitFor("every pending purchase to be consumed and verified",
                () -> owned.isEmpty() && "850".equals(monthOnServer().get("month_pay")));
    }

    @Test
    public void limitErrorsAnswerSystemError() {
        UnityCall.eval("UnityPurchase", "{\"account\":\"guest77\",\"type\":\"1\",\"count\":\"60\"}");
        // Without server and role the limit request fails.
        assertEquals(SYSTEM_ERROR, awaitEvent("getpurchaselimit").get("errorCode"));

        clearMessages();
        UnityCall.eval("setPurchaseLimit", "{" + USER + ",\"limit_type\":\"7\",\"type\":\"1\",\"count\":\"60\"}");
        // limit_type 7 is rejected with SYSTEM_ERROR.
        assertEquals(SYSTEM_ERROR, awaitEvent("setpurchaselimit").get("errorCode"));

        clearMessages();
        setLimit(1, 60);
        awaitEvent("purchase");
        clearMessages();
        UnityCall.eval("UnityPurchase", "{" + USER + "}");
        // A purchase without type or count fails at the limit step.
        assertEquals(SYSTEM_ERROR, awaitEvent("getpurchaselimit").get("errorCode"));
    }

    @Test
    public void orderRecordsAreAddedReadAndRemoved() {
        UnityCall.eval("addPersistent", "{" + USER + ",\"type\":\"1\",\"orderId\":\"ord-1\"}");
        UnityCall.eval("addPersistent", "{" + USER + ",\"type\":\"2\",\"orderId\":\"ord-2\"}");
        UnityCall.eval("removePersistent", "{" + USER + ",\"type\":\"1\"}");
        UnityCall.eval("getPersistent", "{" + USER + "}");
        Map<String, String> records = awaitEvent("getPersistent");
        assertEquals(SUCCESS, records.get("errorCode"));
        // Records are keyed by type, so after type 1 is removed only key 2, holding ord-2,
        // remains.
        assertEquals("ord-2", records.get("2"));
        assertFalse(records.containsKey("1"));

        clearMessages();
        UnityCall.eval("getPersistent", "{\"account\":\"guest77\"}");
        // Without server and role, reading the records fails.
        assertEquals(SYSTEM_ERROR, awaitEvent("getPersistent").get("errorCode"));
    }
}
