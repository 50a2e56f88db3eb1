/*
 * Starts the local game server, launches one host activity, then replays a file of calls line by
 * line. After each call it waits until the app is quiet and then reports only what is new since
 * the last report. The fields below hold that reading position: counts of messages, tracker lines
 * and toasts already printed, the last clipboard text printed, and the screens started for a
 * result that are still waiting for an answer line.
 */
package com.privirix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.kochava.base.Tracker;
import com.privirix.sdk.unity.UnityCall;

import gameserver.GameServer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the Unity game's part: starts the game-server stand-in and the app's launcher activity (or
 * the manifest activity named by -Dactivity), then makes the calls of the file named by -Dcalls,
 * one a line: a static method of UnityCall and its string arguments, or the host's own
 * "answer OK|CANCELED [key=value ...]" for the screen the app last started for a result. Prints
 * each call, its return value, and what the app answered: Unity messages, started screens,
 * tracker events, toasts and the clipboard.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
    /**
     * Screens started for a result and not yet answered; answer takes the newest one first.
     */
    private final Deque<ShadowActivity.IntentForResult> screens = new ArrayDeque<>();
    private Activity activity;
    private int messagesSeen;
    private int toastsSeen;
    private int trackerSeen;
    private CharSequence clipboardSeen;

    @Test
    public void play() throws Exception {
        // Reads the calls file named by the calls system property, or example/calls.txt when the
        // property is not set.
        List<String> calls = Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")), StandardCharsets.UTF_8);
        GameServer server = AppHarness.startServer();
        try {
            Class<? extends Activity> host = hostActivity(System.getProperty("activity"));
            System.out.println("== started " + host.getName());
            activity = AppHarness.launch(host).get();
            report();
            for (String line : calls) {
                // Blank lines and lines starting with # are skipped.
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                call(line.trim());
                settle();
                report();
            }
        } finally {
            // Stops the server even when a call throws, so a later run can use the port again.
            server.stop();
        }
    }

    private static Class<? extends Activity> hostActivity(String name) throws Exception {
        if (name == null || name.isEmpty()) {
            return AppHarness.launcherClass();
        }
        Context app = RuntimeEnvironment.getApplication();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Matches the full class name or just its ending after a dot, so "PriviRixActivity"
            // finds com.privirix.sdk.PriviRixActivity.
            if (info.name.equals(name) || info.name.endsWith("." + name)) {
                return Class.forName(info.name).asSubclass(Activity.class);
            }
        }
        throw new IllegalArgumentException("the manifest names no activity " + name);
    }

    private void call(String line) throws Exception {
        // Splits only at the first run of whitespace: the call name, then the rest of the line.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("answer")) {
            answer(rest);
            return;
        }
        for (Method method : UnityCall.class.getMethods()) {
            if (!method.getName().equals(words[0]) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Map.class) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            // A method with one parameter gets the whole rest of the line; otherwise the rest is
            // split once, so "regBytes avatar hi there" passes "avatar" and "hi there", and any
            // third parameter gets empty text.
            String[] texts = types.length < 2 ? new String[]{rest} : rest.split("\\s+", 2);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String text = i < texts.length ? texts[i] : "";
                // byte[] parameters get the UTF-8 bytes of their text.
                args[i] = types[i] == byte[].class ? text.getBytes(StandardCharsets.UTF_8) : text;
            }
            Object result = method.invoke(null, args);
            if (method.getReturnType() != void.class) {
                System.out.println("  returns " + result);
            }
            return;
        }
        System.out.println("  UnityCall has no such call");
    }

    /** Gives the result of the screen the app last started for a result, as that screen would. */
    private void answer(String rest) {
        // Takes the screen started most recently; answering again reaches the one before it.
        ShadowActivity.IntentForResult screen = screens.pollLast();
        if (screen == null) {
            System.out.println("  no screen waits for an answer");
            return;
        }
        String[] words = rest.split("\\s+");
        Intent data = new Intent();
        for (int i = 1; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            // Each word after the first becomes a string extra, so "OK code=5 name" gives code="5"
            // and name="".
            data.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
        }
        // Any first word other than OK, ignoring case, cancels the screen.
        int code = "OK".equalsIgnoreCase(words[0]) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(activity).receiveResult(screen.intent, code, data);
    }

    /** Lets the app's threads and main looper run until it has been quiet for a while (3 s at most). */
    private void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        long quietSince = System.currentTimeMillis();
        int seen = AppHarness.messages().size();
        // Stops once no new Unity message has arrived for 400 ms, or after 3 s in all.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 400) {
            AppHarness.idle();
            Thread.sleep(20);
            int now = AppHarness.messages().size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            }
        }
    }

    private void report() {
        List<Map<String, String>> messages = AppHarness.messages();
        // messages() is rebuilt from the log on every call, so messagesSeen is needed to skip
        // those already printed.
        for (Map<String, String> message : messages.subList(messagesSeen, messages.size())) {
            String type = message.remove(AppHarness.EVENT);
            System.out.println("  unity <- " + type + " " + message);
        }
        messagesSeen = messages.size();
        for (ShadowActivity.IntentForResult screen; (screen = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Only screens with a non-negative request code are kept for an answer line.
            if (screen.requestCode >= 0) {
                screens.add(screen);
            }
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  started " + started.toUri(0));
        }
        List<ShadowLog.LogItem> tracker = ShadowLog.getLogsForTag(Tracker.TAG);
        for (ShadowLog.LogItem item : tracker.subList(trackerSeen, tracker.size())) {
            System.out.println("  tracker " + item.msg);
        }
        trackerSeen = tracker.size();
        // Only the latest toast's text is printed, even when several were shown since the last
        // report.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
        }
        ClipData clip = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        CharSequence text = clip == null ? null : clip.getItemAt(0).getText();
        // The clipboard is printed only when its text differs from the text last printed.
        if (text != null && !text.equals(clipboardSeen)) {
            clipboardSeen = text;
            System.out.println("  clipboard " + text);
        }
    }
}
