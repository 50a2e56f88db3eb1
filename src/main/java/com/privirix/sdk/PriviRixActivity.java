/*
 * Hosts the additions. On creation it publishes itself as ToolUtil.currentActivity, loads the
 * additions from the manifest, and then forwards each lifecycle and result callback to every
 * addition under the matching method name. onCreate, onPause, onResume, onStart and
 * onConfigurationChanged forward after the superclass call, while the remaining callbacks forward
 * before it.
 */
package com.privirix.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.privirix.sdk.Toolkit.ToolUtil;

public class PriviRixActivity extends QCImmersiveActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before regAddition, which reaches the package manager through
        // currentActivity.
        ToolUtil.currentActivity = this;
        AdditionManager.regAddition();
        // On a fresh start the Bundle is null, and it reaches each addition's onCreate unchanged.
        AdditionManager.evalAdditions("onCreate", savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdditionManager.evalAdditions("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdditionManager.evalAdditions("onResume");
    }

    @Override
    protected void onDestroy() {
        AdditionManager.evalAdditions("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Forwarding first means additions see the focus change before the superclass reapplies
        // the immersive flags.
        AdditionManager.evalAdditions("onWindowFocusChanged", hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdditionManager.evalAdditions("onStart");
    }

    @Override
    protected void onStop() {
        AdditionManager.evalAdditions("onStop");
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AdditionManager.evalAdditions("onNewIntent", intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AdditionManager.evalAdditions("onConfigurationChanged", newConfig);
    }

    @Override
    protected void onRestart() {
        AdditionManager.evalAdditions("onRestart");
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        QCLogger.d("OnActivityResult:reqCode=" + requestCode + ", retCode=" + responseCode);
        // The int arguments are boxed into Integer objects for the varargs array, and
        // Method.invoke unboxes them to match int parameters.
        AdditionManager.evalAdditions("onActivityResult", requestCode, responseCode, data);
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        AdditionManager.evalAdditions("onRequestPermissionsResult", requestCode, permissions, results);
        super.onRequestPermissionsResult(requestCode, permissions, results);
    }
}
