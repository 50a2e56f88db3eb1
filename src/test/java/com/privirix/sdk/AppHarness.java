package com.privirix.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.unity.UnityCall;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app as Android and the Unity game would: the game-server stand-in on the manifest's
 * port, the activity started through create, start and resume, and the messages Unity receives.
 */
public final class AppHarness {
    private AppHarness() {
    }

    /** Starts the game-server stand-in on the port of the manifest's Login_URL. */
    public static GameServer startServer() throws Exception {
        return GameServer.start(Uri.parse(metaData().getString("Login_URL")).getPort());
    }

    /** Runs the game-server stand-in around each test. */
    public static TestRule gameServer() {
        return new ExternalResource() {
            private GameServer server;

            @Override
            protected void before() throws Exception {
                server = startServer();
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** The app's manifest meta-data, to change a setting as a game's own manifest would. */
    public static Bundle metaData() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    /** The addition registered under the meta-data name Addition_KEY. */
    public static Object addition(String key) throws Exception {
        java.lang.reflect.Field additions = AdditionManager.class.getDeclaredField("additionMap");
        additions.setAccessible(true);
        return ((Map<?, ?>) additions.get(null)).get(key);
    }

    /** The activity class the manifest starts the app with. */
    public static Class<? extends Activity> launcherClass() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /** Creates, starts and resumes the activity, then waits until the Japan addition is set up. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) throws Exception {
        java.lang.reflect.Field initFinished = Class.forName("com.privirix.sdk.japan.JapanDelegate").getDeclaredField("initFinished");
        initFinished.setAccessible(true);
        initFinished.setInt(null, 0);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        waitFor("the Japan addition's start", () -> UnityCall.evalReturnInt("isInitFinished", "{}") == 1);
        idle();
        return controller;
    }

    /** Runs what is due on the main looper, as Android would between frames. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's threads run until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The key under which messages() keeps each message's event type beside its result fields. */
    public static final String EVENT = "@event";

    /** Every message Unity received so far: its result's fields, and its type under EVENT. */
    public static List<Map<String, String>> messages() {
        List<Map<String, String>> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            String prefix = UnityCall.UNITY_RECEIVE_NAME + "." + UnityCall.UNITY_RECEIVE_METHOD + " ";
            if (!item.msg.startsWith(prefix)) {
                continue;
            }
            Map<String, String> message = ToolUtil.ParseJsonToMap(item.msg.substring(prefix.length()));
            Map<String, String> fields = ToolUtil.ParseJsonToMap(message.get("result"));
            fields.put(EVENT, message.get("type"));
            messages.add(fields);
        }
        return messages;
    }

    /** The messages of one event type, in the order Unity received them. */
    public static List<Map<String, String>> events(String type) {
        List<Map<String, String>> events = new ArrayList<>();
        for (Map<String, String> message : messages()) {
            if (type.equals(message.get(EVENT))) {
                events.add(message);
            }
        }
        return events;
    }

    /** Waits for the first event of this type since the messages were last cleared. */
    public static Map<String, String> awaitEvent(String type) {
        waitFor("event " + type, () -> !events(type).isEmpty());
        return events(type).get(0);
    }

    /** Forgets the messages received so far (and the rest of the log). */
    public static void clearMessages() {
        ShadowLog.clear();
    }

    public static String json(Object... keyValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                object.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return object.toString();
    }
}
