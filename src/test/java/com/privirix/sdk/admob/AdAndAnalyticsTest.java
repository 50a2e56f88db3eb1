/*
 * Checks rewarded video and Kochava analytics from the game's side: each test calls the SDK
 * through UnityCall.eval with a JSON string, as the Unity game does, then reads the replies the
 * harness records as events or the lines Kochava logs. Before each test the launcher activity is
 * launched again and recorded messages are cleared, under the rule from AppHarness.gameServer().
 * The video tests set timing by running main-looper tasks or idling the harness, so where those
 * calls sit decides whether an ad has loaded when the next show arrives.
 */
package com.privirix.sdk.admob;

import static com.privirix.sdk.AppHarness.clearMessages;
import static com.privirix.sdk.AppHarness.events;
import static com.privirix.sdk.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.kochava.base.Tracker;
import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.AppHarness;
import com.privirix.sdk.unity.UnityCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;

/** Rewarded video through AdMob and analytics events through Kochava. */
@RunWith(RobolectricTestRunner.class)
public class AdAndAnalyticsTest {
    @Rule
    public final TestRule gameServer = AppHarness.gameServer();

    @Before
    public void setUp() throws Exception {
        AppHarness.launch(AppHarness.launcherClass());
        clearMessages();
    }

    /**
     * Collects the text of each log item under Tracker.TAG in the order ShadowLog returns them, so
     * one assertion can compare the whole sequence.
     */
    private static List<String> kochavaLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Tracker.TAG)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void rewardedVideoShowsOnceGrantsTheRewardAndLoadsTheNext() {
        UnityCall.eval("UnityShowVideoAd", json("source", "shop"));
        UnityCall.eval("UnityShowVideoAd", json("source", "again"));
        // Both shows are queued before this single main-looper task runs, so only the first plays;
        // the test expects one closeVideoAd, with source shop, and none for the second show.
        shadowOf(Looper.getMainLooper()).runOneTask();
        List<Map<String, String>> closed = events("closeVideoAd");
        assertEquals(1, closed.size());
        assertEquals("0", closed.get(0).get("errorCode"));
        assertEquals("1", closed.get(0).get("result"));
        assertEquals("shop", closed.get(0).get("source"));

        // The next ad is still loading.
        UnityCall.eval("UnityShowVideoAd", json("source", "early"));
        Map<String, String> error = events("showVideoAd").get(0);
        assertEquals("1", error.get("errorCode"));
        assertEquals("0", error.get("result"));

        // Idling lets the next ad finish loading, so the show for later plays and becomes the
        // second closeVideoAd.
        AppHarness.idle();
        UnityCall.eval("UnityShowVideoAd", json("source", "later"));
        AppHarness.idle();
        assertEquals("later", events("closeVideoAd").get(1).get("source"));
    }

    @Test
    public void anAdWhoseLoadFailedIsLoadedAgainByTheNextShow() {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The active network is kept so it can be restored; with it set to null the ad requested
        // after the offline show cannot load.
        NetworkInfo network = manager.getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        UnityCall.eval("UnityShowVideoAd", json("source", "offline"));
        AppHarness.idle();
        // The offline show still closes with its source, so the ad it plays had loaded before the
        // network went away.
        assertEquals("offline", events("closeVideoAd").get(0).get("source"));

        // The next ad failed to load while the network was down.
        connectivity.setActiveNetworkInfo(network);
        UnityCall.eval("UnityShowVideoAd", json("source", "failed"));
        AppHarness.idle();
        // With the network back, this show finds no loaded ad and answers errorCode 1, and the
        // show after it closes as the second closeVideoAd.
        assertEquals("1", events("showVideoAd").get(0).get("errorCode"));
        UnityCall.eval("UnityShowVideoAd", json("source", "online"));
        AppHarness.idle();
        assertEquals("online", events("closeVideoAd").get(1).get("source"));
    }

    @Test
    public void analyticsEventsReachTheTracker() {
        for (String event : Arrays.asList(
                json("eventID", "register", "account", "guest1"),
                json("eventID", "showAd", "source", "shop"),
                json("eventID", "instanceClearance", "instanceId", "dungeon-3"),
                json("eventID", "purchase", "sku_id", "wjdmx.gem.300"),
                json("eventID", "purchase", "sku_id", "wjdmx.monthcard"),
                json("eventID", "purchase", "sku_id", "no.such.sku"))) {
            UnityCall.eval("UnityDataAnalyze", event);
        }
        // The install-referrer broadcast goes through AdditionManager's onReceive rather than
        // UnityCall, and appears last as a referral line.
        AdditionManager.evalAdditions("onReceive", RuntimeEnvironment.getApplication(),
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));

        List<String> log = kochavaLog();
        // register becomes Register with the other fields as parameters, instanceClearance is sent
        // under its instanceId, each known SKU becomes a standard event with name, JPY and price,
        // and no.such.sku logs nothing, so five lines come before the referral.
        assertEquals(Arrays.asList(
                "sendEvent Register {account=guest1}",
                "sendEvent ShowAd {source=shop}",
                "sendEvent dungeon-3 {instanceId=dungeon-3}",
                "sendEvent standard:6 {currency=JPY, name=300 Gems, price=610.0}",
                "sendEvent standard:19 {currency=JPY, name=Month Card, price=610.0}",
                "referral utm_source=ad"), log);
    }
}
