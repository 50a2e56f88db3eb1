/*
 * Bridges the Unity game and the native additions. Unity calls the static entry points with a
 * method name and a JSON argument string: eval and evalReturnInt look the name up among this
 * class's public methods and invoke a match with the parsed map, otherwise they hand the call to
 * AdditionManager. Results travel back through handleEvent, which wraps each event as JSON and
 * sends it to the QCCommonSDK object's OnNativeCallback. init must run first to register the
 * singleton as the event handler and fill methodMap, which isMethodSupport uses to translate
 * Unity-side names.
 */
package com.privirix.sdk.unity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.CheckAppEnv;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAdditionEventHandle;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class UnityCall implements IAdditionEventHandle {
    public static final String TAG = "UnityCall";
    /**
     * Created once by init and registered with AdditionManager; later init calls reuse it.
     */
    private static UnityCall instance;
    /**
     * Maps Unity entry names to addition method names; each init call only rewrites the same six
     * pairs.
     */
    private static HashMap<String, String> methodMap = new HashMap<>();

    public static final String UNITY_RECEIVE_NAME = "QCCommonSDK";
    public static final String UNITY_RECEIVE_METHOD = "OnNativeCallback";

    // regist;
    public static void init() {
        QCLogger.d("UnityCall.init ");
        if (instance == null) {
            instance = new UnityCall();
            AdditionManager.RegEventHandle(instance);
        }
        methodMap.put("UnityAuth", "auth");
        methodMap.put("UnityCancelAuth", "cancelAuth");
        methodMap.put("UnityShare", "share");
        methodMap.put("UnityPurchase", "purchase");
        methodMap.put("UnityDataAnalyze", "recordEvent");
        methodMap.put("UnityShowVideoAd", "showVideoAd");
    }

    public static void eval(String name, String args) {
        QCLogger.d("UnityCall.eval " + name + " args :" + args);
        Map<String, String> mapArgs = ToolUtil.ParseJsonToMap(args);
        try {
            Method[] methods = UnityCall.class.getMethods();
            boolean hasMethod = false;
            // Matching ignores case and covers every public method, inherited ones included, so
            // eval("unityauth", ...) reaches UnityAuth; each match is invoked with a null target,
            // which works only for static methods taking one Map, and a mismatch throws into the
            // catch below.
            for (Method method : methods) {
                if (method.getName().equalsIgnoreCase(name)) {
                    hasMethod = true;
                    method.invoke(null, mapArgs);
                }
            }
            // Names with no match here go to the additions with the same map.
            if (!hasMethod) {
                AdditionManager.evalAdditions(name, mapArgs);
            }
        } catch (Exception e) {
            QCLogger.w(e);
        }
    }

    public static int evalReturnInt(String name, String args) {
        QCLogger.d("UnityCall.evalReturnInt " + name + " args :" + args);
        Map<String, String> mapArgs = ToolUtil.ParseJsonToMap(args);
        Integer result = null;

        try {
            Method[] methods = UnityCall.class.getMethods();
            boolean hasMethod = false;
            for (Method method : methods) {
                if (method.getName().equalsIgnoreCase(name)) {
                    hasMethod = true;
                    // A void method yields null here and a non-Integer return fails the cast;
                    // either way the method falls back to 0.
                    result = (Integer) method.invoke(null, mapArgs);
                }
            }
            if (!hasMethod) {
                // The additions' answer may itself be null, which also ends as 0.
                result = AdditionManager.evalReturnIntAdditions(name, mapArgs);
            }
        } catch (Exception e) {
            QCLogger.w(e);
        }

        if (result != null) {
            return result;
        }
        return 0;
    }

    public static void regBytes(String key, byte[] data) {
        AdditionManager.RegPrepareData(key, data);
    }

    // 判断是否支持
    public static int isMethodSupport(String method) {
        QCLogger.d("UnityCall.isMethodSupport " + method);
        try {
            // Unity names are translated first, e.g. UnityPurchase is checked as purchase;
            // unmapped names, or any name if init never ran, are checked as given.
            if (methodMap.containsKey(method)) {
                return AdditionManager.IsMethodSupport(methodMap.get(method));
            } else {
                return AdditionManager.IsMethodSupport(method);
            }
        } catch (Exception e) {
            QCLogger.w(e);
            return 0;
        }
    }

    public static int getEmulatorFeaturesAmount(String features) {
        QCLogger.d("UnityCall.getEmulatorFeaturesAmount");
        return CheckAppEnv.getEmulatorFeaturesAmount(features);
    }

    /**
     * 获取AndroidManifest对应的参数
     * @param key 参数名
     * @return 参数字符串，可能返回空
     */
    public static String findSetting(String key) {
        // Any case of bundle_id returns the app's package identifier; every other key is a
        // manifest lookup.
        if ("bundle_id".equalsIgnoreCase(key)) { // 尝试获取包名
            return ToolUtil.GetBundleIdentifier();
        } else {
            return ToolUtil.FindManifestData(key);
        }
    }

    /**
     * 加入手Q群
     * @param key 编码Key
     */
    public static int JoinQQGroup(String key) {
        Intent intent = new Intent();
        // The key is appended unchanged to the end of the fixed URI.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"+key));
        try {
            // Returns 1 once the intent is handed off and 0 when startActivity throws, for example
            // when no installed app can handle the URI.
            ToolUtil.currentActivity.startActivity(intent);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    // 打开应用更新。
    public static void openAppUpdateClient(String json) {
        // Expects a JSON object with bundle_id, installed and uninstalled; the installed link
        // opens when the package is on the device, otherwise the uninstalled one.
        Map<String, String> map = ToolUtil.ParseJsonToMap(json);
        String packageName = map.get("bundle_id");
        PackageInfo packageInfo;
        boolean appInstalled = false;
        try {
            // A missing package throws NameNotFoundException, which leaves appInstalled false so
            // the uninstalled link is chosen.
            packageInfo = ToolUtil.currentActivity.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                appInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (appInstalled) { // 已经安装，开启应用对应连接
            intent.setData(Uri.parse(map.get("installed")));
        } else { // 不存在
            intent.setData(Uri.parse(map.get("uninstalled")));
        }
        ToolUtil.currentActivity.startActivity(intent);
    }

    /**
     * 将字符串拷贝到剪贴簿。
     * @param text 字符串
     */
    public static void CopyTextToClipboard(final String text) {
        // Runs on the UI thread through ToolUtil.runOnUIThread; any failure there is only logged.
        ToolUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboard = (ClipboardManager)ToolUtil.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("wjdmxjapanClipText", text);
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e) {
                    QCLogger.w(e);
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // adapt unity method


    // auth - 授权 - UnityAuth
    public static void UnityAuth(Map<String, String> param) {
        // Each Unity adapter below passes the parsed map straight to the matching AdditionManager
        // entry and is reached through eval by name.
        AdditionManager.evalAuth(param);
    }

    // autoAuth - 自动授权 - AutoAuth
    public static void AutoAuth(Map<String, String> param) {
        AdditionManager.evalAutoAuth(param);
    }

    // cancelAuth - 取消授权 - UnityCancelAuth
    public static void UnityCancelAuth(Map<String, String> param) {
        AdditionManager.evalCancelAuth(param);
    }

    // share - 分享 - UnityShare
    public static void UnityShare(Map<String, String> param) {
        AdditionManager.evalShare(param);
    }

    // purchase - 购买 - UnityPurchase
    public static void UnityPurchase(Map<String, String> param) {
        AdditionManager.evalPurchase(param);
    }

    // dataAnalyze - 数据分析 - UnityDataAnalyze
    public static void UnityDataAnalyze(Map<String, String> param) {
        AdditionManager.evalRecordEvent(param);
    }

    // showVideoAd - 播放广告 - UnityShowVideoAd
    public static void UnityShowVideoAd(Map<String, String> param) {
        AdditionManager.evalAd(param);
    }

    ///////////////////////////////////////////////////////////////////////////
    // impl IAdditionEventHandle;

    @Override
    public void handleEvent(String eventName, int retCode, Map<String, String> param) {
        // Writes errorCode into the caller's map, so the map passed in is changed; e.g. event
        // purchase, code 0 and an empty map give result {"errorCode":"0"}, embedded as a string
        // under result beside type purchase.
        param.put("errorCode", String.valueOf(retCode));
        String result = ToolUtil.ParseMapToJson(param);
        Map<String, String> data = new HashMap<String, String>();
        data.put("type", eventName);
        data.put("result", result);
        String json = ToolUtil.ParseMapToJson(data);

        QCLogger.d("UnityCall.handleEvent :" + json);
        // The payload goes to the Unity object and method named by the two constants, so the game
        // must use those same names.
        UnityPlayer.UnitySendMessage(UNITY_RECEIVE_NAME, UNITY_RECEIVE_METHOD, json);

    }

    /** UnityLogic **/

    public static void SystemQuit() {
        if (ToolUtil.currentActivity !=  null) {
            ToolUtil.currentActivity.finish();
        }

        // finish alone would only close the activity; System.exit(0) then ends the whole process
        // at once.
        System.exit(0);
    }
}
