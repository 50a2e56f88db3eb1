/*
 * Serves as the Unity player activity that fans every lifecycle callback out to the registered
 * additions through AdditionManager, passing the hook's name and arguments. onCreate publishes the
 * activity in ToolUtil.currentActivity, registers the additions, sends them onCreate and sets up
 * UnityCall, in that order. While the activity is resumed it also holds a dim-screen wake lock and
 * keeps the screen on, releasing the lock on pause and on destroy.
 */
package com.privirix.sdk.unity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.unity3d.player.UnityPlayerActivity;

public class PriviRixUnityActivity extends UnityPlayerActivity {

    /**
     * Set by acquireWakeLock and cleared by releaseWakeLock; a non-null value stops a second
     * acquire.
     */
    PowerManager.WakeLock wakelock;

    public PriviRixUnityActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Assigned before the additions are registered and sent onCreate, so an addition that
        // reads it in its own onCreate, as KochavaDelegate does, finds this activity.
        ToolUtil.currentActivity = this;
        AdditionManager.regAddition();
        AdditionManager.evalAdditions("onCreate", savedInstance);
        UnityCall.init();

        try {
            // The flag request sits in a try so that a failure there is only logged and does not
            // abort onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ex) {
            QCLogger.w(ex);
        }
    }

    /**
     * View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, kept as a constant for callers.
     */
    public static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * On API 19 and up hides the status and navigation bars in sticky immersive mode; below that
     * the flag stays 0 and the window is left untouched.
     */
    protected void setFullScreenAndKeepOn() {
        try {
            int flag = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                flag = View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            if (flag != 0) {
                getWindow().getDecorView().setSystemUiVisibility(flag);
            }
        } catch (Exception ex) {
            QCLogger.w(ex);
        }
    }

    // ----------------------------------------------
    // life cycle hook
    @Override
    protected void onPause() {
        super.onPause();
        // The lock is dropped only after the player has paused, and before the additions hear
        // onPause.
        releaseWakeLock();
        AdditionManager.evalAdditions("onPause");
    }

    @Override
    protected void onResume() {
        // The lock is taken before the additions and the Unity player see the resume.
        acquireWakeLock();
        AdditionManager.evalAdditions("onResume");
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AdditionManager.evalAdditions("onWindowFocusChanged",hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        // Additions hear onDestroy while the activity is still intact; releasing again is harmless
        // because releaseWakeLock does nothing when no lock is held.
        AdditionManager.evalAdditions("onDestroy");
        releaseWakeLock();
        super.onDestroy();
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
    public void onConfigurationChanged(Configuration cfg) {
        super.onConfigurationChanged(cfg);
        AdditionManager.evalAdditions("onConfigurationChanged", cfg);
    }

    @Override
    protected void onRestart() {
        AdditionManager.evalAdditions("onRestart");
        super.onRestart();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Each result is logged and offered to the additions before the base class sees it.
        QCLogger.d("OnActivityResult:reqCode="+requestCode+", retCode="+resultCode);
        AdditionManager.evalAdditions("onActivityResult", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        QCLogger.d("onRequestPermissionsResult:requestCode="+requestCode);
        AdditionManager.evalAdditions("onRequestPermissionsResult", requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void acquireWakeLock() {
        // Creates and acquires a lock only when none is stored, so repeated resumes do not stack
        // locks; the tag is the runtime class's canonical name, e.g.
        // com.privirix.sdk.unity.QCProxyPlayUnityActivity when that subclass runs.
        if (wakelock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, PriviRixUnityActivity.this.getClass().getCanonicalName());
            wakelock.acquire();
        }
    }
    private void releaseWakeLock() {
        // Releasing only a held lock avoids the exception PowerManager raises for an unheld one;
        // the field is then cleared so the next resume acquires a fresh lock.
        if (wakelock != null && wakelock.isHeld()) {
            wakelock.release();
            wakelock = null;
        }
    }
}
