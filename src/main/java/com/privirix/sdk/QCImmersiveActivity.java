/*
 * Keeps the screen on and hides the system bars while the activity is in the foreground. The
 * window gets FLAG_KEEP_SCREEN_ON at creation, and a dim-screen wake lock is held from onResume
 * until onPause or onDestroy. The immersive flags are reapplied on every resume and whenever the
 * window regains focus, so they return after anything that resets them.
 */
package com.privirix.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

public class QCImmersiveActivity extends Activity {

    public static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    protected PowerManager.WakeLock wakelock;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // This window flag keeps the screen on only while this window is visible,
                // independently of the wake lock.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            QCLogger.w(e);

        }
    }

    protected void setFullScreenAndKeepOn() {
        try {
            // Do not show softkey on Activity loading & launching
            int immersive = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // STICKY lets bars swiped into view hide again on their own. The combined flags
                // are positive, so the check below passes on KitKat and later.
                immersive = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            if (0 < immersive) {
                getWindow().getDecorView().setSystemUiVisibility(immersive);
            }
        } catch (Exception e) {
            QCLogger.w(e);
        }
    }

    // WakeLock & FullScreen Process
    @Override
    protected void onPause() {
        super.onPause();
        releaseWakeLock();
    }

    @Override
    protected void onResume() {
        // This runs before super.onResume. The null check in acquireWakeLock stops repeated
        // resumes from creating a second lock.
        acquireWakeLock();
        setFullScreenAndKeepOn();

        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            setFullScreenAndKeepOn();
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }

    private void acquireWakeLock () {
        if (null == wakelock) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // getClass returns the runtime class, so the tag is the subclass's canonical name.
            // Creating and acquiring the lock needs the WAKE_LOCK permission.
            wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
            wakelock.acquire();
        }
    }

    private void releaseWakeLock() {
        // Clearing the field lets the next onResume create a fresh lock. If the lock is not held,
        // the field is left as it is.
        if (null != wakelock && wakelock.isHeld()) {
            wakelock.release();
            wakelock = null;
        }
    }
}
