/*
 * Connects one SDK addition to Google sign-in, Facebook login, Twitter auth, a guest-account
 * server, Play billing and a server-side spending limit. onCreate starts PurchaseUtil.init; once
 * the catalog loads, JapanInitCallback runs googleInit, facebookInit, twitterInit and guestInit,
 * which build the managers every other method relies on. Login calls (auth, autoAuth, bindAccount)
 * set mCurLoginType and isBind, then start a provider flow. Provider results arrive through
 * onActivityResult or SDK callbacks and end in GuestManager.login or guestBind. Purchases pass
 * through a limit check on a worker thread, then doPurchase, then BillingManager; the billing
 * listener prechecks each purchase with the server before confirming it. All outcomes go out
 * through AdditionManager.handleEvent as an event name, a QCErrorCode ordinal and key/value
 * extras.
 */
package com.privirix.sdk.japan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCAddition;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.PersistenceUtil;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAuthSupport;
import com.privirix.sdk.addition.IDataAnalyzeSupport;
import com.privirix.sdk.addition.IPurchaseSupport;
import com.privirix.sdk.addition.purchase.PrePurchaseHandler;
import com.privirix.sdk.addition.purchase.PurchaseItem;
import com.privirix.sdk.addition.purchase.PurchaseTransaction;
import com.privirix.sdk.addition.purchase.PurchaseUtil;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Public entry points take a params map and report asynchronously through
 * AdditionManager.handleEvent; only the int-returning queries answer directly, with 1 for yes and
 * 0 for no.
 */
public class JapanDelegate extends QCAddition implements IAuthSupport,IPurchaseSupport,IDataAnalyzeSupport {

    /**
     * onActivityResult matches this request code for Google sign-in only; Facebook and Twitter
     * results are routed by mCurLoginType instead.
     */
    private static final int RC_SIGN_IN = 1;

    /**
     * Holds the account, role and server of the current player. recordEvent and doPurchase write
     * it, and precharge reads it to build each PurchaseTransaction. doPurchase writes it from a
     * worker thread, hence the synchronized wrapper.
     */
    private Map<String, String> mCurUserData = Collections.synchronizedMap(new HashMap<>());
    /**
     * Purchases found by the login-time query in onQueryPurchasesFinished, held until the game
     * calls confirmPurchase, which prechecks them and empties the list.
     */
    private List<Purchase> mPurchases = new ArrayList<>();
    private CallbackManager mCallbackManager;
    /**
     * Created only in googleInit. Its PayConfirmStatus decides whether billing results are handled
     * as new purchases or as a login-time query, so auth, autoAuth and recordEvent depend on init
     * having finished.
     */
    private BillingManager mBillingManager;
    /**
     * Created in guestInit; every provider login ends in its login or guestBind call, and its
     * listener emits the final auth/bindAccount events.
     */
    private GuestManager guestManager;
    /**
     * One of "google", "facebook", "twitter" or "guest" (case-insensitive), or "" after sign-out.
     * It picks the provider in auth, routes onActivityResult and is sent back as the "type" extra;
     * a failed bind sets it back to "guest".
     */
    private String mCurLoginType;
    /**
     * Both limit URLs come from manifest metadata in onCreate; getPurchaseLimit and
     * setPurchaseLimit POST to them.
     */
    private String getPurchaseLimitUrl;
    private String setPurchaseLimitUrl;

    /**
     * True from bindAccount until the provider answers. A successful answer then calls guestBind
     * on the stored guest account instead of logging in.
     */
    private boolean isBind = false;
     /**
      * Stays 0 until JapanInitCallback.OnInitSuccess sets it to 1; it is static and
      * package-visible so that callback can write it, and isInitFinished reports it.
      */
     static int initFinished = 0;

    private GoogleSignInClient mGoogleSignInClient;
    private TwitterAuthClient mTwitterAuthClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getPurchaseLimitUrl = ToolUtil.FindManifestData("GetPurchaseLimit_URL");
        setPurchaseLimitUrl = ToolUtil.FindManifestData("SetPurchaseLimit_URL");
        // Sign-in, billing and guest set-up wait for the purchase items.
        PurchaseUtil.SetCallback(new JapanInitCallback(this));
        // The callback is registered before init starts, so it is in place whenever init reports
        // success.
        PurchaseUtil.init();
    }

    /**
     * Returns 0 for a Google or Facebook session. Any other type, Twitter included, defers to
     * guestManager; for example, a guest still flagged as needing a bind gives 1.
     */
    public int needBindAccount(Map<String,String> params){
        if("google".equalsIgnoreCase(mCurLoginType))
            return 0;

        if("facebook".equalsIgnoreCase(mCurLoginType))
            return 0;

        return guestManager.isNeedBind() ? 1 : 0;
    }

    /**
     * With no stored guest credentials it answers at once with isNeedBind=1. Otherwise the answer
     * comes later from the server through onRequestUserInfo in guestInit.
     */
    public void getUserInfo(Map<String, String> params){
        String guestAcc = PersistenceUtil.getPersistentValue("guest_acc");
        String guestPwd = PersistenceUtil.getPersistentValue("guest_pwd");

        if(guestAcc == null || guestAcc.isEmpty() || guestPwd == null || guestPwd.isEmpty()){
            AdditionManager.handleEvent("getUserInfo",QCErrorCode.SUCCESS.ordinal(),"isNeedBind",String.valueOf(1));
            return;
        }

        guestManager.requestUserInfo(guestAcc);
    }

    /**
     * Returns 0 only when guest credentials are stored and the guest no longer needs binding; a
     * missing account or password alone gives 1.
     */
    public int isShowGuestLogin(Map<String,String> params){

        String guestAcc = PersistenceUtil.getPersistentValue("guest_acc");
        String guestPwd = PersistenceUtil.getPersistentValue("guest_pwd");

        if(guestAcc == null || guestAcc.isEmpty() || guestPwd == null || guestPwd.isEmpty())
            return 1;

        return guestManager.isNeedBind() ? 1 : 0;

    }

    /**
     * Starts the provider flow in bind mode. "guest" or an unknown type starts nothing and emits
     * no event, yet leaves isBind true and mCurLoginType changed.
     */
    public void bindAccount(Map<String,String> params){
        isBind = true;

        mCurLoginType = params.get("type");
        if("google".equalsIgnoreCase(mCurLoginType))
            googleSignIn();
        else if("facebook".equalsIgnoreCase(mCurLoginType))
            facebookSignIn();
        else if("twitter".equalsIgnoreCase(mCurLoginType))
            twitterSignIn();
    }

    /**
     * 登陆第三方渠道
     *
     * @param params 传进来的参数
     */
    @Override
    public void auth(Map<String, String> params) {
        mCurLoginType = params.get("type");

        isBind = false;
        // Each login start resets the billing status, so the googleInit listener stops treating
        // results as a login-time query until a new query begins.
        mBillingManager.SetStatus(PayConfirmStatus.NotLogin);
        if("google".equalsIgnoreCase(mCurLoginType))
            googleSignIn();
        else if("facebook".equalsIgnoreCase(mCurLoginType))
            facebookSignIn();
        else if("twitter".equalsIgnoreCase(mCurLoginType))
            twitterSignIn();
        else if("guest".equalsIgnoreCase(mCurLoginType))
            guestLogin();
    }

    /**
     * 自动登陆第三方渠道
     *
     * @param params 传进来的参数
     */
    @Override
    public void autoAuth(Map<String, String> params) {
        isBind = false;

        mBillingManager.SetStatus(PayConfirmStatus.NotLogin);
        // Without a "type" key the previous mCurLoginType is reused; if none was ever set, no
        // provider is started and no event is emitted.
        if (params.containsKey("type")) {
            mCurLoginType = params.get("type");
        }

        if("google".equalsIgnoreCase(mCurLoginType))
            googleSignIn();
        else if("facebook".equalsIgnoreCase(mCurLoginType))
            facebookSignIn();
        else if("twitter".equalsIgnoreCase(mCurLoginType))
            twitterSignIn();
        else if("guest".equalsIgnoreCase(mCurLoginType))
            guestLogin();
    }

    /**
     * 注销登陆第三方渠道
     *
     * @param params 传进来的参数
     */
    @Override
    public void cancelAuth(Map<String, String> params) {
        // Google and Facebook sign out before reporting, Google only after its task completes.
        // Twitter and guest report success at once without clearing any session or mCurLoginType.
        if("google".equalsIgnoreCase(mCurLoginType))
            googleSignOut();
        else if("facebook".equalsIgnoreCase(mCurLoginType))
            facebookLogout();
        else if("twitter".equalsIgnoreCase(mCurLoginType))
            AdditionManager.handleEvent("cancelauth", QCErrorCode.SUCCESS.ordinal(), "3rdplatform", "japan", "type", "twitter");
        else if("guest".equalsIgnoreCase(mCurLoginType))
            AdditionManager.handleEvent("cancelauth", QCErrorCode.SUCCESS.ordinal(), "3rdplatform", "japan", "type", "guest");
    }

    /**
     * 发起购买，先查询购买限额
     *
     * @param params 传进来的参数
     */
    @Override
    public void purchase(Map<String, String> params) {
        // The billing flow starts only after getPurchaseLimit's server check on a worker thread;
        // this call returns immediately.
        getPurchaseLimit(params);
    }

    /**
     * 记录事件
     *
     * @param params 传进来的参数
     */
    @Override
    public void recordEvent(Map<String, String> params) {
        // A missing eventID becomes "", which matches neither branch. "login" stores the player
        // data and queries outstanding purchases, whose results reach onQueryPurchasesFinished.
        // "acclogin" only stores the data. A missing account, role or server key is stored as "".
        String eventId = params.containsKey("eventID") ? params.get("eventID") : "";
        if ("login".equalsIgnoreCase(eventId)) {
            this.mCurUserData.put("account", params.containsKey("account") ? params.get("account") : "");
            this.mCurUserData.put("role", params.containsKey("role") ? params.get("role") : "");
            this.mCurUserData.put("server", params.containsKey("server") ? params.get("server") : "");
            mBillingManager.queryPurchases();
        }
        if ("acclogin".equalsIgnoreCase(eventId)) {
            this.mCurUserData.put("account", params.containsKey("account") ? params.get("account") : "");
            this.mCurUserData.put("role", params.containsKey("role") ? params.get("role") : "");
            this.mCurUserData.put("server", params.containsKey("server") ? params.get("server") : "");
        }

    }

    /**
     * 确认支付
     *
     * @param params 传进来的参数
     */
    public void confirmPurchase(Map<String, String> params) {
        // Only purchases in PURCHASED state are prechecked. Each anonymous callback captures its
        // own final purchase, so clearing the list right after the loop does not affect
        // confirmations that finish later.
        for (int i = 0; i < mPurchases.size(); ++i) {
            final Purchase purchase= mPurchases.get(i);
            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                precharge(purchase, new PrePurchaseCallBack() {
                    @Override
                    public void handle(int status, PurchaseTransaction transaction) {
                        if (status == QCErrorCode.SUCCESS.ordinal()) {
                            mBillingManager.confirmPurchase(purchase, mCurUserData,transaction);
                        }
                    }
                });
            }
        }
        mPurchases.clear();
        // QueryCompleted is set straight away, not after the prechecks finish, so later billing
        // updates go through onPurchasesUpdated again.
        mBillingManager.SetStatus(PayConfirmStatus.QueryCompleted);
    }

    /**
     * Returns the flag set by JapanInitCallback: 0 before catalog init succeeds, 1 after.
     */
    public  int isInitFinished(Map<String,String> params){return initFinished;}

    /**
     * Builds a PurchaseTransaction from mCurUserData, the Play order id and the catalog item for
     * the purchase's SKU. It sends this to PurchaseUtil.PrePurchase with channel "japan" and pay
     * type "google". A non-success code is reported as a purchase event, and the callback receives
     * the same code.
     */
    private void precharge(final Purchase purchase, final PrePurchaseCallBack callBack){
        PurchaseItem purchaseItem = PurchaseUtil.findPurchase(purchase.getSku());

        // purchaseItem is null when the SKU is not in the catalog; it is passed on unchecked.
        PurchaseUtil.PrePurchase("japan", "google", new PurchaseTransaction(mCurUserData.get("account"), mCurUserData.get("role"), mCurUserData.get("server"), purchase.getOrderId(), purchaseItem), new PrePurchaseHandler() {
            @Override
            public void handle(int error, PurchaseTransaction transaction) {
                try {
                    if(error != QCErrorCode.SUCCESS.ordinal())
                        AdditionManager.handleEvent("purchase", error);

                    callBack.handle(error,transaction);
                }catch (Exception e){
                    QCLogger.w(e);
                    callBack.handle(-1,transaction);
                }
            }
        });
    }

    /**
     * The listener treats HTTP-style code 200 as success and anything else as SYSTEM_ERROR,
     * forwarding the code as errCode.
     */
    final void guestInit(){
        guestManager = new GuestManager(new GuestManager.GuestListener() {
            @Override
            public void onRequestUserInfo(final int code, final boolean need) {
                if (code != 200) {
                    AdditionManager.handleEvent("getUserInfo",QCErrorCode.SYSTEM_ERROR.ordinal(),"errCode",String.valueOf(code));
                    return;
                }
                AdditionManager.handleEvent("getUserInfo",QCErrorCode.SUCCESS.ordinal(),"isNeedBind",String.valueOf(need ? 1 : 0));
            }

            @Override
            public void onCreateGuest(int code, String errMsg,JSONObject jsonParamData) {
                // A new guest's account and password are stored before the immediate login, so
                // later guestLogin, getUserInfo and bind calls reuse them.
                if(code != 200 || jsonParamData == null) {
                    AdditionManager.handleEvent("auth", QCErrorCode.SYSTEM_ERROR.ordinal(), "errCode", String.valueOf(code), "message", errMsg);
                    return;
                }

                String account = jsonParamData.optString("account");
                String password = jsonParamData.optString("password");

                PersistenceUtil.setPersistentValue("guest_acc",account);
                PersistenceUtil.setPersistentValue("guest_pwd",password);
                guestManager.login(account,password,null,mCurLoginType);
            }

            @Override
            public void onGuestBind(int code, String errMsg,JSONObject jsonParamData) {
                // For example, code 200 maps to SUCCESS and 500 to SYSTEM_ERROR; both send errCode
                // and message.
                QCErrorCode qcErrorCode = code == 200 ? QCErrorCode.SUCCESS : QCErrorCode.SYSTEM_ERROR;
                AdditionManager.handleEvent("bindAccount", qcErrorCode.ordinal(), "errCode", String.valueOf(code),"message",errMsg);
            }

            @Override
            public void onLogin(final int code, final String errMsg, final JSONObject jsonParamData) {
                // On success the server token is sent as "uid" with the provider type that started
                // the login.
                if (code == 200 && jsonParamData != null) {
                    final String token = jsonParamData.optString("token");
                    AdditionManager.handleEvent("auth", QCErrorCode.SUCCESS.ordinal(), "uid", token, "3rdplatform", "japan", "type", mCurLoginType);
                } else {
                    AdditionManager.handleEvent("auth", QCErrorCode.SYSTEM_ERROR.ordinal(), "errCode", String.valueOf(code), "message", errMsg);
                }
            }
        });
    }

    /**
     * The first call creates a guest, and onCreateGuest then logs it in; later calls log in with
     * the stored pair.
     */
    private void guestLogin(){
        String guestAcc = PersistenceUtil.getPersistentValue("guest_acc");
        String guestPwd = PersistenceUtil.getPersistentValue("guest_pwd");

        if(guestAcc == null || guestAcc.isEmpty() || guestPwd == null || guestPwd.isEmpty())
            guestManager.createGuest();
        else
            guestManager.login(guestAcc,guestPwd,null,mCurLoginType);
    }
    //google---------------------------------------------------------------------------------------

    final void googleInit(){

        // The ID token is requested for the client ID in manifest metadata, together with profile
        // and email scopes.
        final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(ToolUtil.FindManifestData("GoogleClientID"))
                .requestProfile()
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(ToolUtil.currentActivity, gso);
        // An account still signed in from an earlier run is signed out, so each session starts
        // from an explicit googleSignIn.
        if(GoogleSignIn.getLastSignedInAccount(ToolUtil.currentActivity) != null && mGoogleSignInClient != null)
            mGoogleSignInClient.signOut();

        // The billing client is built here, after catalog init, because its setup callback reads
        // the SKU list from PurchaseUtil.
        mBillingManager = new BillingManager(ToolUtil.currentActivity, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                // SKUs are split by the catalog's subscription flag: 1 goes to "subs", any other
                // value to "inapp".
                String[] skus = PurchaseUtil.GetAllSkus();
                if (skus == null) {
                    return;
                }
                List<String> skuList = Arrays.asList(skus);
                List<String> inAppSkusList = new ArrayList<>();
                List<String> subsSkusList = new ArrayList<>();
                for (int i = 0; i < skuList.size(); i++) {
                    String sku = skuList.get(i);
                    PurchaseItem purchase = PurchaseUtil.findPurchase(sku);
                    // One SKU missing from the catalog aborts the whole setup. For example, with
                    // skus [a, b, c] and b unknown, neither list is queried.
                    if (purchase == null) {
                        return;
                    } else if (purchase.subscription == 1) {
                        subsSkusList.add(sku);
                    } else {
                        inAppSkusList.add(sku);
                    }
                }
                mBillingManager.querySkuDetailsAsync("inapp", inAppSkusList);
                mBillingManager.querySkuDetailsAsync("subs", subsSkusList);
            }

            @Override
            public void onPurchasesFailed(BillingResult billingResult) {
                AdditionManager.handleEvent("purchase", QCErrorCode.SYSTEM_ERROR.ordinal());
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // Results arriving during a login-time query belong to onQueryPurchasesFinished,
                // so they are skipped here.
                if (mBillingManager.GetStatus().equals(PayConfirmStatus.LoginQuery)) {
                    return;
                }
                for (int i = 0; i < purchases.size(); ++i) {
                    final Purchase purchase = purchases.get(i);
                    final PurchaseItem purchaseItem = PurchaseUtil.findPurchase(purchase.getSku());
                    // Purchases whose SKU is not in the catalog are skipped without an event.
                    // Known ones are reported first, then prechecked, and confirmed only if the
                    // precheck succeeds.
                    if (purchaseItem != null) {
                        AdditionManager.handleEvent("purchase", QCErrorCode.SUCCESS.ordinal(), "order", purchase.getOrderId(), "type", String.valueOf(purchaseItem.type), "currency", purchaseItem.currency, "price", purchaseItem.price, "sku", purchaseItem.sku, "pay_type", "google", "amount", String.valueOf(purchaseItem.amount), "channel", "japan");
                        precharge(purchase, new PrePurchaseCallBack() {
                            @Override
                            public void handle(int status, PurchaseTransaction transaction) {
                                if (status == QCErrorCode.SUCCESS.ordinal()) {
                                    mBillingManager.confirmPurchase(purchase, mCurUserData,transaction);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onQueryPurchasesFinished(List<Purchase> purchases) {
                // Only a login-time query is handled; the purchases are kept in mPurchases for
                // confirmPurchase.
                if (!mBillingManager.GetStatus().equals(PayConfirmStatus.LoginQuery)) {
                    return;
                }

                if (purchases == null || purchases.size() == 0) {
                    return;
                }
                Map<String, String> purchaseLevelInfo = new HashMap<>();
                // Counts purchases per SKU as strings. For example, skuA, skuA, skuB gives
                // {skuA:"2", skuB:"1"}, which is sent as the confirmpurchase payload.
                for (int i = 0; i < purchases.size(); ++i) {
                    final Purchase purchase = purchases.get(i);
                    if(purchase == null){
                        continue;
                    }
                    mPurchases.add(purchase);
                    String sku = purchase.getSku();
                    if(purchaseLevelInfo.containsKey(sku)){
                        final int count = Integer.parseInt(purchaseLevelInfo.get(sku));
                        purchaseLevelInfo.put(sku, String.valueOf(count + 1));
                    }
                    else{
                        purchaseLevelInfo.put(sku,"1");
                    }
                }

                // The map can still be empty here when every entry in the list was null.
                if (purchaseLevelInfo.size() <= 0) {
                    return;
                }
                AdditionManager.handleEvent("confirmpurchase", QCErrorCode.SUCCESS.ordinal(), purchaseLevelInfo);
            }

            @Override
            public void onConfirmFinished(BillingResult billingResult, Purchase purchase) {

            }
        });
    }

    public void googleSignIn() {
        // The result comes back through onActivityResult with RC_SIGN_IN and is handled in
        // handleSignInResult.
        final Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        ToolUtil.currentActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void googleSignOut(){
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(ToolUtil.currentActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        mCurLoginType = "";
                        mBillingManager.SetStatus(PayConfirmStatus.NotLogin);
                        AdditionManager.handleEvent("cancelauth", QCErrorCode.SUCCESS.ordinal(), "3rdplatform", "japan", "type", "google");
                    }
                });
    }

    //facebook----------------------------------------------------------------------------------------------------------
    final void facebookInit(){
        // Facebook login results reach this manager only when onActivityResult forwards them while
        // mCurLoginType is "facebook".
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                // A missing or expired token counts as failure, in bind mode as well as login
                // mode.
                boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                if(!isLoggedIn){
                    if(isBind) {
                        // A failed bind leaves the player a guest, so the login type goes back to
                        // "guest".
                        mCurLoginType = "guest";
                        AdditionManager.handleEvent("bindAccount", QCErrorCode.SYSTEM_ERROR.ordinal(), "errCode", "-1");
                    }else {
                        AdditionManager.handleEvent("auth", QCErrorCode.SYSTEM_ERROR.ordinal(), "3rdplatform", "japan");
                    }
                    return;
                }

                if(isBind)
                {
                    String guestAcc = PersistenceUtil.getPersistentValue("guest_acc");
                    String guestPwd = PersistenceUtil.getPersistentValue("guest_pwd");
                    // Binding with no stored guest credentials returns silently; no bindAccount
                    // event is emitted.
                    if(guestAcc == null || guestAcc.isEmpty() || guestPwd == null || guestPwd.isEmpty()) {
                        return;
                    }
                    // The Facebook user id is the third-party id sent to the guest server.
                    guestManager.guestBind(guestAcc,guestPwd,accessToken.getUserId(),mCurLoginType);
                }
                else
                    guestManager.login(null,null,accessToken.getUserId(),mCurLoginType);
            }

            @Override
            public void onCancel() {
                if(isBind) {
                    mCurLoginType = "guest";
                    AdditionManager.handleEvent("bindAccount", QCErrorCode.SYSTEM_ERROR.ordinal(), "errCode", "-1");
                }else {
                    AdditionManager.handleEvent("auth", QCErrorCode.CanelOperation.ordinal(), "3rdplatform", "japan", "type", mCurLoginType);
                }
            }

            @Override
            public void onError(FacebookException error) {
                // An authorization error while a token exists logs out instead, so the caller gets
                // a cancelauth success rather than an auth failure.
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        facebookLogout();
                        return;
                    }
                }

                if(isBind) {
                    mCurLoginType = "guest";
                    AdditionManager.handleEvent("bindAccount", QCErrorCode.SYSTEM_ERROR.ordinal(), "errCode", "-1");
                }else {
                    AdditionManager.handleEvent("auth", QCErrorCode.SYSTEM_ERROR.ordinal(), "3rdplatform", "japan");
                }
            }
        });
    }

    private void facebookSignIn(){
        // Any current session is logged out first so the login dialog runs from scratch.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(ToolUtil.currentActivity, Arrays.asList("public_profile"));
    }

    private void facebookLogout(){
        LoginManager.getInstance().logOut();
        mCurLoginType = "";
        mBillingManager.SetStatus(PayConfirmStatus.NotLogin);
        AdditionManager.handleEvent("cancelauth", QCErrorCode.SUCCESS.ordinal(), "3rdplatform", "japan", "type", "facebook");
    }

    //twitter----------------------------------------------------------------------------------------------------------
    public void twitterInit(){
        // The consumer key and secret come from manifest metadata; initialize must run before the
        // auth client is created.
        TwitterConfig config = new TwitterConfig.Builder(ToolUtil.currentActivity)
                .twitterAuthConfig(new TwitterAuthConfig(ToolUtil.FindManifestData("TwitterConsumerKey"), ToolUtil.FindManifestData("TwitterConsumerSecret")))
                .build();
        Twitter.initialize(config);
        mTwitterAuthClient = new TwitterAuthClient();
    }

    public void twitterSignIn(){
        mTwitterAuthClient.authorize(ToolUtil.currentActivity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The numeric Twitter user id is passed to the guest server as a string.
                String userId = String.valueOf(result.data.getUserId());
                if(isBind)
                {
                    String guestAcc = PersistenceUtil.getPersistentValue("guest_acc");
                    String guestPwd = PersistenceUtil.getPersistentValue("guest_pwd");
                    // As with Facebook, binding with no stored guest credentials returns without
                    // an event.
                    if(guestAcc == null || guestAcc.isEmpty() || guestPwd == null || guestPwd.isEmpty()) {
                        return;
                    }
                    guestManager.guestBind(guestAcc,guestPwd,userId,mCurLoginType);
                }
                else
                    guestManager.login(null,null,userId,mCurLoginType);
            }

            @Override
            public void failure(TwitterException exception) {
                if(isBind) {
                    mCurLoginType = "guest";
                    AdditionManager.handleEvent("bindAccount", QCErrorCode.SYSTEM_ERROR.ordinal(), "errCode", "-1");
                }else {
                    AdditionManager.handleEvent("auth", QCErrorCode.SYSTEM_ERROR.ordinal(), "3rdplatform", "japan");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook and Twitter are routed by login type. Google is routed by request code, and
        // handleSignInResult then checks the type as well.
        if(  "facebook".equalsIgnoreCase(mCurLoginType))
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if("twitter".equalsIgnoreCase(mCurLoginType))
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        // A Google result that arrives while another type is active is dropped.
        if( !"google".equalsIgnoreCase(mCurLoginType))
            return;

        try {
            // getResult throws ApiException when sign-in failed; its status code becomes errCode.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if(isBind)
            {
                String guestAcc = PersistenceUtil.getPersistentValue("guest_acc");
                String guestPwd = PersistenceUtil.getPersistentValue("guest_pwd");
                if(guestAcc == null || guestAcc.isEmpty() || guestPwd == null || guestPwd.isEmpty())
                    return;
                // account.getId() is the Google user id sent as the third-party id.
                guestManager.guestBind(guestAcc,guestPwd,account.getId(),mCurLoginType);
            }
            else
                guestManager.login(null,null,account.getId(),mCurLoginType);

        } catch (ApiException e) {
            e.printStackTrace();
            // In bind mode the event is sent before the type goes back to "guest".
            if(isBind){
                AdditionManager.handleEvent("bindAccount", QCErrorCode.SYSTEM_ERROR.ordinal(), "errCode",String.valueOf(e.getStatusCode()));
                mCurLoginType = "guest";
            }
            else
                AdditionManager.handleEvent("auth", QCErrorCode.SYSTEM_ERROR.ordinal(), "errCode", String.valueOf(e.getStatusCode()));
        }
    }

    /**
     * POSTs account, server and limit_type to the set-limit URL on a new thread. It compares the
     * returned remainder_pay with the chosen item's price; if enough remains it goes straight on
     * to doPurchase on that thread.
     */
    public void setPurchaseLimit(final Map<String, String> transaction) {
        final String server = transaction.get("server");
        final String account = transaction.get("account");
        final String limit_type = transaction.get("limit_type");

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new KeyValuePair("account", account));
                    nameValuePairs.add(new KeyValuePair("server", server));
                    nameValuePairs.add(new KeyValuePair("type", limit_type));
                    String json = ToolUtil.ToWebService(setPurchaseLimitUrl, "POST", nameValuePairs);
                    Map<String, String> result = ToolUtil.ParseJsonToMap(json);
                    // A reply without "error" is read as -1, and any non-zero value ends with a
                    // SYSTEM_ERROR event.
                    int error = Integer.parseInt(result.containsKey("error") ? result.get("error") : "-1");
                    if (error != 0) {
                        AdditionManager.handleEvent("setpurchaselimit", QCErrorCode.SYSTEM_ERROR.ordinal());
                        return;
                    }
                    String remainder_pay = result.get("remainder_pay");
                    String type = transaction.containsKey("type") ? transaction.get("type") : "";
                    String count = transaction.containsKey("count") ? transaction.get("count") : "";
                    // A missing type or count becomes "", which parseInt rejects; the catch then
                    // reports SYSTEM_ERROR.
                    PurchaseItem purchaseItem = PurchaseUtil.findPurchase(Integer.parseInt(type), Integer.parseInt(count));
                    // An unknown item or a missing remainder_pay ends the call with no event.
                    if (purchaseItem == null || remainder_pay == null) {
                        return;
                    }
                    double price = Double.parseDouble(purchaseItem.price);
                    // The price is truncated. For example, price "9.99" gives 9: remainder_pay "5"
                    // reports the limits without buying, while "9" proceeds to doPurchase.
                    if (Integer.parseInt(remainder_pay) < (int)price) {
                        AdditionManager.handleEvent("setpurchaselimit", QCErrorCode.SUCCESS.ordinal(), "month_pay", result.get("month_pay"), "remainder_pay", result.get("remainder_pay"));
                        return;
                    }
                    doPurchase(transaction);
                } catch (Exception e) {
                    AdditionManager.handleEvent("setpurchaselimit", QCErrorCode.SYSTEM_ERROR.ordinal());
                }
            }
        };
        //开启多线程
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Same flow as setPurchaseLimit, but it posts only account and server, and the server can
     * short-circuit with is_overdue.
     */
    public void getPurchaseLimit(final Map<String, String> transaction) {
        final String server = transaction.get("server");
        final String account = transaction.get("account");

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new KeyValuePair("account", account));
                    nameValuePairs.add(new KeyValuePair("server", server));

                    String json = ToolUtil.ToWebService(getPurchaseLimitUrl, "POST", nameValuePairs);
                    Map<String, String> result = ToolUtil.ParseJsonToMap(json);
                    int error = Integer.parseInt(result.containsKey("error") ? result.get("error") : "-1");
                    if (error != 0) {
                        AdditionManager.handleEvent("getpurchaselimit", QCErrorCode.SYSTEM_ERROR.ordinal());
                        return;
                    }
                    // The caller's own map gets is_overdue added and is sent back whole as the
                    // event payload; no purchase follows.
                    if (result.containsKey("is_overdue")) {
                        transaction.put("is_overdue", result.get("is_overdue"));
                        AdditionManager.handleEvent("getpurchaselimit", QCErrorCode.SUCCESS.ordinal(), transaction);
                        return;
                    }
                    String remainder_pay = result.get("remainder_pay");
                    String type = transaction.containsKey("type") ? transaction.get("type") : "";
                    String count = transaction.containsKey("count") ? transaction.get("count") : "";
                    // Missing keys were already turned into "", so this only catches keys present
                    // with a null value.
                    if (type == null || count == null) {
                        return;
                    }
                    PurchaseItem purchaseItem = PurchaseUtil.findPurchase(Integer.parseInt(type), Integer.parseInt(count));
                    if (purchaseItem == null || remainder_pay == null) {
                        return;
                    }
                    double price = Double.parseDouble(purchaseItem.price);
                    // Example: price "120" and remainder_pay "100" gives 100 < 120, so month_pay
                    // and remainder_pay are reported and nothing is bought.
                    if (Integer.parseInt(remainder_pay) < (int)price) {
                        AdditionManager.handleEvent("getpurchaselimit", QCErrorCode.SUCCESS.ordinal(), "month_pay", result.get("month_pay"), "remainder_pay", result.get("remainder_pay"));
                        return;
                    }

                    doPurchase(transaction);
                } catch (Exception e) {
                    AdditionManager.handleEvent("getpurchaselimit", QCErrorCode.SYSTEM_ERROR.ordinal());
                }
            }
        };
        //开启多线程
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * The storage key is the JSON of a one-entry map {account: server}. The value is a JSON map
     * from type to orderId, merged with whatever is stored, so the same type overwrites its
     * previous order id. Any empty field makes this a silent no-op.
     */
    public void addPersistent(Map<String, String> params){
        String account = params.containsKey("account") ? params.get("account") : "";
        String server = params.containsKey("server") ? params.get("server") : "";
        String type = params.containsKey("type") ? params.get("type") : "";
        String orderId = params.containsKey("orderId") ? params.get("orderId") : "";
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(server) || TextUtils.isEmpty(type) || TextUtils.isEmpty(orderId)) {
            return;
        }
        Map<String, String> ids = new HashMap<String, String>();
        ids.put(account, server);
        Map<String, String> products = new HashMap<String, String>();
        String productsJson = PersistenceUtil.getPersistentValue(ToolUtil.ParseMapToJson(ids));
        if (productsJson != null)
            products = ToolUtil.ParseJsonToMap(productsJson);
        products.put(type, orderId);

        PersistenceUtil.setPersistentValue(ToolUtil.ParseMapToJson(ids), ToolUtil.ParseMapToJson(products));
    }

    /**
     * Emits the stored type→orderId map, or an empty map when nothing is stored; a missing account
     * or server gives SYSTEM_ERROR.
     */
    public void getPersistent(Map<String, String> params){
        String account = params.containsKey("account") ? params.get("account") : "";
        String server = params.containsKey("server") ? params.get("server") : "";
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(server)) {
            AdditionManager.handleEvent("getPersistent", QCErrorCode.SYSTEM_ERROR.ordinal());
            return;
        }
        Map<String, String> ids = new HashMap<String, String>();
        ids.put(account, server);
        Map<String, String> products = new HashMap<String, String>();
        String productsJson = PersistenceUtil.getPersistentValue(ToolUtil.ParseMapToJson(ids));
        if (productsJson != null) {
            products = ToolUtil.ParseJsonToMap(productsJson);
        }

        AdditionManager.handleEvent("getPersistent", QCErrorCode.SUCCESS.ordinal(), products);
    }

    /**
     * Nothing stored means nothing to do. Otherwise the map is rewritten even when the type was
     * not in it.
     */
    public void removePersistent(Map<String, String> params){
        String account = params.containsKey("account") ? params.get("account") : "";
        String server = params.containsKey("server") ? params.get("server") : "";
        String type = params.containsKey("type") ? params.get("type") : "";
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(server) || TextUtils.isEmpty(type)) {
            return;
        }
        Map<String, String> ids = new HashMap<String, String>();
        ids.put(account, server);
        Map<String, String> products = new HashMap<String, String>();
        String productsJson = PersistenceUtil.getPersistentValue(ToolUtil.ParseMapToJson(ids));
        if (productsJson != null) {
            products = ToolUtil.ParseJsonToMap(productsJson);
        } else {
            return;
        }
        products.remove(type);
        PersistenceUtil.setPersistentValue(ToolUtil.ParseMapToJson(ids), ToolUtil.ParseMapToJson(products));
    }

    /**
     * status is QCErrorCode.SUCCESS's ordinal on success, the server's error code otherwise, or -1
     * when precharge's handler throws.
     */
    public interface PrePurchaseCallBack {
        void handle(int status, PurchaseTransaction transaction);
    }

    /**
     * Runs on the limit-check worker thread. It overwrites mCurUserData first, so the precheck in
     * onPurchasesUpdated uses the buyer's identity. A non-numeric type or count throws back into
     * the caller's catch.
     */
    private void doPurchase(Map<String, String> transaction) {
        mCurUserData.put("account", transaction.containsKey("account") ? transaction.get("account") : "");
        mCurUserData.put("role", transaction.containsKey("role") ? transaction.get("role") : "");
        mCurUserData.put("server", transaction.containsKey("server") ? transaction.get("server") : "");

        String type = transaction.containsKey("type") ? transaction.get("type") : "";
        String count = transaction.containsKey("count") ? transaction.get("count") : "";
        PurchaseItem purchaseItem = PurchaseUtil.findPurchase(Integer.parseInt(type), Integer.parseInt(count));
        // No catalog item for this type and count means no billing flow, only a purchase
        // SYSTEM_ERROR.
        if (purchaseItem == null) {
            AdditionManager.handleEvent("purchase", QCErrorCode.SYSTEM_ERROR.ordinal());
            return;
        }
        mBillingManager.initiatePurchaseFlow(purchaseItem.sku);
    }

}
