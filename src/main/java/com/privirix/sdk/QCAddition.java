/*
 * Base class for add-ons that AdditionManager drives by method name. Each lifecycle hook is an
 * empty method to override, and onInit reports success by default. evalMethod and IsMethodSupport
 * look up public methods by reflection and match names without regard to case.
 */
package com.privirix.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class QCAddition {
    public QCAddition() {
    }

    public boolean onInit(Map<String, String> props) {
        return true;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * Invokes every public method whose name matches, inherited ones included, and with overloads
     * keeps the return value of the last one invoked. A mismatch in argument count or type makes
     * invoke throw, which is logged and ends the scan, returning the value from any earlier match
     * or null.
     */
    public Object evalMethod(final String method, final Object... param) {
        Object ret = null;

        try {
            Method[] methodList = this.getClass().getMethods();
            for (Method info : methodList) {
                if (info.getName().equalsIgnoreCase(method)) {
                    ret = info.invoke(this, param);
                }
            }
        } catch (Exception exception) {
            QCLogger.w(exception);
        }
        return ret;
    }

    /**
     * Returns 1 as soon as any public method name matches, else 0. getMethods includes Object's
     * methods and the base hooks, so names such as onPause or toString always match.
     */
    public int IsMethodSupport(final String input) {
        try {
            Method[] methodList = this.getClass().getMethods();
            for (Method info : methodList) {
                if (info.getName().equalsIgnoreCase(input)) {
                    return 1;
                }
            }
        } catch (Exception exception) {
            QCLogger.w(exception);
        }

        return 0;
    }
}
