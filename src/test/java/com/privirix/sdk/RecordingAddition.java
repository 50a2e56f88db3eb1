/*
 * A test addition that adds a text entry to calls for each callback the host forwards, in the
 * order received, so tests can compare the sequence with a list. onInit also records itself and
 * returns initAnswer, which lets a test make init fail. answer gives a named method that
 * AdditionManager can call, returning the number in the "value" parameter.
 */
package com.privirix.sdk;

import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An addition that records each call it gets, to see what the host forwards. */
public class RecordingAddition extends QCAddition {
    /**
     * Public and never cleared by the addition itself; tests clear it to count only later calls.
     */
    public final List<String> calls = new ArrayList<>();
    /** What onInit answers. */
    public boolean initAnswer = true;

    @Override public boolean onInit(Map<String, String> props) { calls.add("onInit"); return initAnswer; }

    @Override public void onStart() { calls.add("onStart"); }
    @Override public void onResume() { calls.add("onResume"); }
    @Override public void onPause() { calls.add("onPause"); }
    @Override public void onStop() { calls.add("onStop"); }
    @Override public void onRestart() { calls.add("onRestart"); }
    @Override public void onDestroy() { calls.add("onDestroy"); }
    /**
     * The focus value is part of the entry, so the tests can tell a gain of focus from a loss.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) { calls.add("onWindowFocusChanged " + hasFocus); }
    @Override public void onConfigurationChanged(Configuration newConfig) { calls.add("onConfigurationChanged"); }
    /**
     * Only the request code is recorded; the response code and the data are ignored.
     */
    @Override public void onActivityResult(int requestCode, int responseCode, Intent data) { calls.add("onActivityResult " + requestCode); }
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { calls.add("onRequestPermissionsResult " + requestCode); }
    @Override public void onNewIntent(Intent intent) { calls.add("onNewIntent"); }

    /**
     * Parses the "value" parameter, so "7" gives 7; a missing or non-numeric value throws
     * NumberFormatException.
     */
    public Integer answer(Map<String, String> params) { return Integer.valueOf(params.get("value")); }
}
