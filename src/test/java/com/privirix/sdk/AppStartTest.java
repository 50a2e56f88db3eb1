/*
 * Starts the app as Android would, through AppHarness with the local game server running, and
 * checks what the host activities and UnityCall's own calls do. A recording addition named in the
 * manifest meta-data lets the tests see each lifecycle callback the host forwards. Every test
 * launches an activity first, because UnityCall and ToolUtil read the activity that launch makes
 * current.
 */
package com.privirix.sdk;

import static com.privirix.sdk.AppHarness.awaitEvent;
import static com.privirix.sdk.AppHarness.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;

import com.kochava.base.Tracker;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.app.BaseApplication;
import com.privirix.sdk.unity.PriviRixUnityActivity;
import com.privirix.sdk.unity.UnityCall;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** The app's start from its manifest, the host activities and UnityCall's own calls. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final TestRule gameServer = AppHarness.gameServer();

    /** Names one more addition in the manifest's meta-data, as a game would add its own. */
    private static void addRecordingAddition() {
        // Must run before launch, since additions are created from the meta-data while the
        // activity starts.
        AppHarness.metaData().putString("Addition_Recording", RecordingAddition.class.getName());
    }

    private static RecordingAddition recording() throws Exception {
        // The addition is registered under the meta-data key without its Addition_ prefix.
        return (RecordingAddition) AppHarness.addition("Recording");
    }

    /** Drives every callback of a running activity and checks that the addition got each one. */
    private static void assertForwardsEveryCallback(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        RecordingAddition addition = recording();
        // The host holds a wake lock while resumed; it is checked here, while still resumed, and
        // after the pause below it must be released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Clears the calls made while starting, so only the callbacks driven below are compared.
        addition.calls.clear();

        controller.pause().stop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Android runs restart, start and resume in that order, and the expected list follows the
        // same order.
        controller.restart().resume().windowFocusChanged(false);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        activity.onConfigurationChanged(new Configuration());
        activity.startActivityForResult(new Intent("pick"), 7);
        // Delivers the result for request code 7 back through the activity, which must forward it
        // to the addition as onActivityResult 7.
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent());
        activity.onRequestPermissionsResult(5, new String[0], new int[0]);
        controller.pause().stop().destroy();

        // The full order matters: a callback forwarded late or twice makes this list differ.
        assertEquals(Arrays.asList("onPause", "onStop", "onRestart", "onStart", "onResume", "onWindowFocusChanged false",
                "onConfigurationChanged", "onActivityResult 7", "onRequestPermissionsResult 5", "onPause", "onStop", "onDestroy"),
                addition.calls);
    }

    @Test
    public void launcherStartsWithEveryAdditionAndForwardsItsLifecycle() throws Exception {
        addRecordingAddition();
        Class<? extends Activity> launcher = AppHarness.launcherClass();
        // The manifest launcher must be the Unity host, so the other tests that start the launcher
        // test that activity.
        assertEquals(PriviRixUnityActivity.class, launcher);
        ActivityController<? extends Activity> controller = AppHarness.launch(launcher);

        assertNotNull(BaseApplication.getInstance());
        assertSame(controller.get(), ToolUtil.currentActivity);
        // Each name is answered by an addition the manifest registers; a missing addition gives 0.
        assertEquals(1, UnityCall.isMethodSupport("UnityAuth"));
        assertEquals(1, UnityCall.isMethodSupport("UnityShowVideoAd"));
        assertEquals(1, UnityCall.isMethodSupport("UnityDataAnalyze"));
        // The host keeps the screen on while it shows.
        assertTrue((controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(ShadowLog.getLogsForTag(QCLogger.LogTag).stream().anyMatch(log -> log.msg.equals("AdditionManager.regAddition start")));
        // The tracker's first log line must be its configuration, taken from the manifest.
        assertEquals("configure appGuid=kowjdmx-japan", ShadowLog.getLogsForTag(Tracker.TAG).get(0).msg);
        assertForwardsEveryCallback(controller);
    }

    @Test
    public void nonUnityHostStartsTheAdditionsFullScreen() throws Exception {
        addRecordingAddition();
        ActivityController<PriviRixActivity> controller = AppHarness.launch(PriviRixActivity.class);
        PriviRixActivity activity = controller.get();

        assertSame(activity, ToolUtil.currentActivity);
        assertEquals(1, UnityCall.isMethodSupport("UnityPurchase"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Unlike the Unity host, this host also hides the navigation bar.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        controller.newIntent(new Intent("again"));
        // onNewIntent is only checked for presence, because assertForwardsEveryCallback clears the
        // calls before it compares them.
        assertTrue(recording().calls.contains("onNewIntent"));
        assertForwardsEveryCallback(controller);
    }

    @Test
    public void unityCallsAnswerFromTheAppAndTheDevice() throws Exception {
        Activity activity = AppHarness.launch(AppHarness.launcherClass()).get();

        // eval and evalReturnInt: names other than UnityCall's own go to the additions, case ignored.
        assertEquals(1, UnityCall.evalReturnInt("ISINITFINISHED", "{}"));
        // The reply arrives as a Unity message under the event name's own spelling, not the
        // spelling of the call.
        UnityCall.eval("getpersistent", "{}");
        assertEquals("1", awaitEvent("getPersistent").get("errorCode"));

        assertEquals(1, UnityCall.isMethodSupport("confirmPurchase"));
        // A name that no addition provides gives 0.
        assertEquals(0, UnityCall.isMethodSupport("UnityShare"));

        // bundle_id is answered from the package name; other names come from the manifest
        // meta-data, and an unknown name gives null.
        assertEquals("com.nicelygame.wjdmx", UnityCall.findSetting("bundle_id"));
        assertEquals("purchase_info.json", UnityCall.findSetting("PurchaseInfoFile"));
        assertNull(UnityCall.findSetting("NoSuchSetting"));

        File trace = File.createTempFile("qemu", ".prop");
        // The temp file exists and the missing path does not, so exactly one of the two words has
        // to match the build strings for the total to be 2.
        assertEquals(2, UnityCall.getEmulatorFeaturesAmount("ROBOLECTRIC, " + trace.getPath() + ", /no/such/file, goldfish"));

        assertEquals(1, UnityCall.JoinQQGroup("k1"));
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().endsWith("k1"));
        // With activity checking on, an intent that no activity handles fails, so JoinQQGroup
        // gives 0.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(0, UnityCall.JoinQQGroup("k2"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // The installed package opens the installed URI, and a package that is absent opens the
        // uninstalled one.
        UnityCall.openAppUpdateClient(json("bundle_id", "com.nicelygame.wjdmx", "installed", "app://open", "uninstalled", "market://get"));
        assertEquals("app://open", shadowOf(activity).getNextStartedActivity().getDataString());
        UnityCall.openAppUpdateClient(json("bundle_id", "com.example.absent", "installed", "app://open", "uninstalled", "market://get"));
        assertEquals("market://get", shadowOf(activity).getNextStartedActivity().getDataString());

        UnityCall.CopyTextToClipboard("invite-code 42");
        // The copy is posted to the main thread, so the looper has to run before the clipboard is
        // read.
        AppHarness.idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        UnityCall.regBytes("avatar", new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, AdditionManager.GetPrepareData("avatar"));
    }
}
