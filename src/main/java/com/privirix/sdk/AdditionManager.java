/*
 * Loads plug-in QCAddition objects named in the app manifest and fans calls out to them by method
 * name. regAddition must run first, after ToolUtil.currentActivity is set, because it fills
 * additionMap from meta-data keys that start with Addition_; initAdditions, the eval methods and
 * IsMethodSupport then walk that map. A separate set of IAdditionEventHandle listeners receives
 * events through handleEvent, and prepareData is a shared byte-array store keyed by id. All state
 * is static, and the collections are a plain HashMap and HashSet, so the order in which additions
 * and handles are visited is not defined.
 */
package com.privirix.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAdditionEventHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class AdditionManager {
    /**
     * Keyed by the meta-data key with the Addition_ prefix cut off, so a key Addition_Pay is
     * stored under Pay.
     */
    private static HashMap<String, QCAddition> additionMap = new HashMap<>();
    private static HashSet<IAdditionEventHandle> eventHandles = new HashSet<>();
    private static HashMap<String, byte[]> prepareData = new HashMap<>();
    public static final String META_PREFIX = "Addition_";
    public static final String TAG = "AdditionManager";

    /**
     * Rebuilds additionMap from scratch. Any failure before or during the scan, such as a null
     * currentActivity or an app with no meta-data, is logged and not rethrown, so the map keeps
     * whatever it held at that point.
     */
    public static void regAddition() {
        try {
            // A manifest value of true for debug, in any letter case, turns on QCLogger.d output
            // for the whole process before the loading messages below are written.
            if ("true".equalsIgnoreCase(ToolUtil.FindManifestData("debug"))) {
                QCLogger.showDebugInfo();
            }

            QCLogger.d("AdditionManager.regAddition start");
            Activity ac = ToolUtil.currentActivity;
            PackageManager pm = ac.getPackageManager();
            // Without GET_META_DATA, metaData would not be filled in.
            ApplicationInfo appInfo = pm.getApplicationInfo(ac.getPackageName(), PackageManager.GET_META_DATA);
            additionMap.clear();
            Iterator<String> keyIterator = appInfo.metaData.keySet().iterator();

            while(keyIterator.hasNext()) {
                String key = keyIterator.next();
                if (key.startsWith(META_PREFIX)) {
                    String className = appInfo.metaData.getString(key);
                    QCLogger.d("AdditionManager.LoadAddition" + className);

                    try {
                        QCLogger.d("AdditionManager.regAddition add " + key + ":" + className);
                        // The class needs a public no-argument constructor and must extend
                        // QCAddition. If either is missing, the exception is logged, this key is
                        // skipped and the scan goes on with the next key.
                        QCAddition addition = (QCAddition)Class.forName(className).newInstance();
                        additionMap.put(key.substring(META_PREFIX.length()), addition);
                    } catch (Exception loadException) {
                        QCLogger.d("AdditionManager.LoadAddition [" + className + "] error");
                        QCLogger.i(loadException);
                    }
                }
            }
        } catch (Exception exception) {
            QCLogger.i(exception);
        }

    }

    public static void RegEventHandle(IAdditionEventHandle eventHandle) {
        QCLogger.d("AdditionManager.RegEventHandle add " + eventHandle.toString());
        eventHandles.add(eventHandle);
    }

    public static void UnregEventHandle(IAdditionEventHandle eventHandle) {
        QCLogger.d("AdditionManager.UnregEventHandle add " + eventHandle.toString());
        eventHandles.remove(eventHandle);
    }

    /**
     * Calls onInit on every addition and ANDs the results, so one false makes the whole result
     * false. An addition that throws is logged and leaves the result unchanged, and with no
     * additions the result is true.
     */
    public static boolean initAdditions(Map<String, String> props) {
        QCLogger.d("AdditionManager.initAdditions start");
        boolean initResult = true;
        Iterator<QCAddition> additionIterator = additionMap.values().iterator();

        while(additionIterator.hasNext()) {
            QCAddition addition = additionIterator.next();

            try {
                // The non-short-circuit & keeps calling onInit on the remaining additions even
                // after one has returned false.
                initResult = initResult & addition.onInit(props);
            } catch (Exception exception) {
                Log.e(TAG, "Call Extend initAdditions method:" + addition.toString() + " error", exception);
            }
        }

        return initResult;
    }

    /**
     * These wrappers pass the props map as the single argument to each addition's public method
     * whose name matches the string, ignoring case.
     */
    public static void evalAuth(Map<String, String> props) {
        evalAdditions("auth", props);
    }

    public static void evalAutoAuth(Map<String, String> props) {
        evalAdditions("autoAuth", props);
    }

    public static void evalCancelAuth(Map<String, String> props) {
        evalAdditions("cancelAuth", props);
    }

    public static void evalPurchase(Map<String, String> props) {
        evalAdditions("purchase", props);
    }

    public static void evalAd(Map<String, String> props) {
        evalAdditions("showVideoAd", props);
    }

    public static void evalRecordEvent(Map<String, String> props) {
        evalAdditions("recordEvent", props);
    }

    public static void evalPush(Map<String, String> props) {
        evalAdditions("push", props);
    }

    public static void evalShare(Map<String, String> props) {
        evalAdditions("share", props);
    }

    /**
     * Dispatches by name to every addition through QCAddition.evalMethod, which catches its own
     * reflection errors, and discards any values they return.
     */
    public static void evalAdditions(String methodName, Object... params) {
        QCLogger.d("AdditionManager.evalAdditions method=" + methodName);
        Iterator<QCAddition> additionIterator = additionMap.values().iterator();

        while(additionIterator.hasNext()) {
            QCAddition addition = additionIterator.next();
            addition.evalMethod(methodName, params);
        }

    }

    public static int evalReturnIntAdditions(String methodName, Object... params) {
        QCLogger.d("AdditionManager.evalReturnIntAdditions method=" + methodName);
        Object result = null;

        Object ret;
        // the last non-null result wins
        for(Iterator<QCAddition> additionIterator = additionMap.values().iterator(); additionIterator.hasNext(); result = ret != null ? ret : result) {
            QCAddition addition = additionIterator.next();
            ret = addition.evalMethod(methodName, params);
        }

        // With no additions, or only null results, it returns 0; otherwise the chosen result is
        // cast to Integer.
        return result == null ? 0 : (Integer)result;
    }

    /**
     * Reads the varargs as key, value, key, value. A pair with a null half is skipped and a
     * trailing unpaired key is dropped, so ("a", "1", "b") yields {a=1}.
     */
    public static void handleEvent(String eventId, int error, String... params) {
        HashMap<String, String> mapParams = new HashMap<>();

        for(int i = 0; i < params.length; i += 2) {
            if (params.length > i + 1 && params[i] != null && params[i + 1] != null) {
                mapParams.put(params[i], params[i + 1]);
            }
        }

        handleEvent(eventId, error, mapParams);
    }

    /**
     * Every registered handle receives the same map. A handle that throws is logged, and the
     * remaining handles still run.
     */
    public static void handleEvent(String eventId, int error, Map<String, String> params) {
        QCLogger.d("AdditionManager.handleEvent type=" + eventId + ", errCode" + error);
        Iterator<IAdditionEventHandle> handleIterator = eventHandles.iterator();

        while(handleIterator.hasNext()) {
            IAdditionEventHandle eventHandle = handleIterator.next();

            try {
                eventHandle.handleEvent(eventId, error, params);
            } catch (Exception exception) {
                Log.e(TAG, "Call handleEvent method:" + eventHandle.toString() + " error", exception);
            }
        }

    }

    /**
     * A second put with the same id replaces the earlier array, and GetPrepareData returns null
     * for an id that was never stored or has been removed.
     */
    public static void RegPrepareData(String dataId, byte[] dataInfo) {
        prepareData.put(dataId, dataInfo);
    }

    public static byte[] GetPrepareData(String dataId) {
        return prepareData.get(dataId);
    }

    public static void RemovePrepareData(String dataId) {
        prepareData.remove(dataId);
    }

    /**
     * Returns the first non-zero answer, in map iteration order, or 0 when no addition supports
     * the name. The base QCAddition.IsMethodSupport answers 1 on a case-insensitive name match, so
     * the result is 1 or 0 unless a subclass overrides it.
     */
    public static int IsMethodSupport(String funName) {
        QCLogger.d("AdditionManager.evalAdditions check method=" + funName);
        Iterator<QCAddition> additionIterator = additionMap.values().iterator();

        int isSupport;
        do {
            if (!additionIterator.hasNext()) {
                return 0;
            }

            QCAddition addition = additionIterator.next();
            isSupport = addition.IsMethodSupport(funName);
        } while(isSupport == 0);

        return isSupport;
    }
}
