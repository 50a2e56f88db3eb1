/*
 * Runs the guest-account requests against four endpoints whose URLs are read from the manifest
 * when the manager is built. Each public request method starts a fresh thread that posts form
 * fields, parses the JSON reply into a map, reads its code, message and data fields, and reports
 * them to the single GuestListener. Any exception during that work is reported as code -1. The
 * isNeedBind flag is the only state the requests share: creating a guest sets it, binding clears
 * it on code 200, and a user-info query derives it from the account's oauth list.
 */
package com.privirix.sdk.japan;

import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.KeyValuePair;
import com.privirix.sdk.Toolkit.ToolUtil;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GuestManager {

    /**
     * Receives every result; callbacks arrive on the request's worker thread, not the caller's, so
     * a listener that touches UI must switch threads itself.
     */
    private GuestListener guestListener;
    /**
     * Written from worker threads and read by isNeedBind(); volatile, so a caller sees the last
     * value written.
     */
    private volatile boolean isNeedBind;

    private String guestCreateUrl, guestBindUrl, userInfoUrl, loginUrl;

    public GuestManager(GuestListener guestListener) {
        this.guestListener = guestListener;
        isNeedBind = false;

        this.guestCreateUrl = ToolUtil.FindManifestData("CreateGuest_URL");
        this.guestBindUrl = ToolUtil.FindManifestData("GuestBind_URL");
        this.userInfoUrl = ToolUtil.FindManifestData("UserInfo_URL");
        this.loginUrl = ToolUtil.FindManifestData("Login_URL");
    }

    /**
     * Posts an empty form to the create endpoint; once the reply is parsed it marks the new guest
     * as needing a bind before reporting, whatever code the server returned.
     */
    public void createGuest() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String jsonString = ToolUtil.ToWebService(guestCreateUrl, "POST", new ArrayList<NameValuePair>());
                    Map<String, String> map = ToolUtil.ParseJsonToMap(jsonString);
                    // A reply without a code field makes parseInt fail, and the catch below turns
                    // that into the -1 callback.
                    int code = Integer.parseInt(map.get("code"));
                    String data = "";
                    if (map.containsKey("data")) {
                        data = map.get("data");
                    }
                    JSONObject jsonMessage = new JSONObject(data);
                    isNeedBind = true;
                    guestListener.onCreateGuest(code, map.get("message"), jsonMessage);
                } catch (Exception e) {
                    // 出错
                    guestListener.onCreateGuest(-1, "-1", null);
                }
            }
        };
        // Every call starts its own thread and nothing orders them, so overlapping requests may
        // finish in any order and the last one to write isNeedBind wins.
        new Thread(runnable).start();
    }

    /**
     * Links the guest account to an outside identity given by oauth_id and channel; all four
     * fields are posted as given.
     */
    public void guestBind(final String guestAcc, final String guestPwd, final String authId, final String channel) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new KeyValuePair("account", guestAcc));
                    params.add(new KeyValuePair("password", guestPwd));
                    params.add(new KeyValuePair("oauth_id", authId));
                    params.add(new KeyValuePair("channel", channel));

                    String jsonString = ToolUtil.ToWebService(guestBindUrl, "POST", params);
                    Map<String, String> map = ToolUtil.ParseJsonToMap(jsonString);
                    int code = Integer.parseInt(map.get("code"));
                    // Only code 200 clears the flag; any other server code leaves the guest marked
                    // as still needing a bind.
                    if (code == 200) {
                        // 绑定成功
                        isNeedBind = false;
                    } else {
                        isNeedBind = true;
                    }

                    String data = "";
                    if (map.containsKey("data")) {
                        data = map.get("data");
                    }
                    JSONObject jsonMessage = new JSONObject(data);
                    guestListener.onGuestBind(code, map.get("message"), jsonMessage);
                } catch (Exception e) {
                    // 出错
                    guestListener.onGuestBind(-1, "-1", null);
                }
            }
        };
        new Thread(runnable).start();
    }

    public boolean isNeedBind() {
        return isNeedBind;
    }

    /**
     * Asks the server about one account and reports whether it has no linked oauth entries yet; a
     * null reply, a non-200 code and a thrown exception each report needBind false.
     */
    public void requestUserInfo(final String guestAcc) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    params.add(new KeyValuePair("account", guestAcc));

                    String jsonString = ToolUtil.ToWebService(userInfoUrl, "POST", params);
                    if (jsonString == null) {
                        guestListener.onRequestUserInfo(-1, false);
                        return;
                    }
                    Map<String, String> map = ToolUtil.ParseJsonToMap(jsonString);
                    int code = Integer.parseInt(map.get("code"));

                    // On a server-side failure the flag is left as it was while the listener is
                    // told false; the server's message goes only to the log.
                    if (code != 200) {
                        guestListener.onRequestUserInfo(code, false);
                        QCLogger.i(String.format("requestUserInfo failure, acc : %s, reson : %s", guestAcc, map.get("message")));
                        return;
                    }

                    String data = "";
                    if (map.containsKey("data")) {
                        data = map.get("data");
                    }
                    JSONObject jsonMessage = new JSONObject(data);
                    String oauthInfoString = jsonMessage.optString("oauth");
                    JSONArray jsonArray = new JSONArray(oauthInfoString);

                    // An oauth value of [] has length 0, so the flag becomes true; one or more
                    // entries make it false.
                    isNeedBind = jsonArray.length() == 0;
                    guestListener.onRequestUserInfo(code, isNeedBind);
                } catch (Exception e) {
                    // Like the other requests, an unreadable reply is reported as -1.
                    e.printStackTrace();
                    guestListener.onRequestUserInfo(-1, false);
                }
            }
        };
        new Thread(runnable).start();
    }

    public void login(final String guestAcc, final String guestPwd, final String authId, final String channel) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    // Only channel is always sent; the other fields are added when non-null, so
                    // login(null, null, id, ch) posts just channel and oauth_id.
                    params.add(new KeyValuePair("channel", channel));
                    if (guestAcc != null) {
                        params.add(new KeyValuePair("account", guestAcc));
                    }
                    if (guestPwd != null) {
                        params.add(new KeyValuePair("password", guestPwd));
                    }
                    if (authId != null) {
                        params.add(new KeyValuePair("oauth_id", authId));
                    }


                    String jsonString = ToolUtil.ToWebService(loginUrl, "POST", params);
                    Map<String, String> map = ToolUtil.ParseJsonToMap(jsonString);
                    int code = Integer.parseInt(map.get("code"));

                    String data = "";
                    if (map.containsKey("data")) {
                        data = map.get("data");
                    }
                    JSONObject jsonMessage = new JSONObject(data);
                    guestListener.onLogin(code, map.get("message"), jsonMessage);
                } catch (Exception e) {
                    // 出错
                    guestListener.onLogin(-1, "-1", null);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Each callback carries the server's code, or -1 when the request or parsing threw; on -1 the
     * three JSON callbacks get message "-1" and null data.
     */
    public interface GuestListener {
        void onCreateGuest(int code, String message, JSONObject data);

        void onGuestBind(int code, String message, JSONObject data);

        void onLogin(int code, String message, JSONObject data);

        void onRequestUserInfo(int code, boolean needBind);
    }

}
