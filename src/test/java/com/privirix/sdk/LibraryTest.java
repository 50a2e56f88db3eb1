/*
 * Calls AdditionManager and PurchaseUtil directly, as the additions do, to check how events reach
 * the handlers, how calls reach the additions, and how purchase items are looked up and
 * pre-purchased on the local game server. The purchase tests launch the host activity first,
 * because PurchaseUtil reads the manifest and the purchase file through ToolUtil. The server
 * answers on other threads, so the tests wait through AppHarness.waitFor instead of asserting at
 * once.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAdditionEventHandle;
import com.privirix.sdk.addition.purchase.PurchaseItem;
import com.privirix.sdk.addition.purchase.PurchaseTransaction;
import com.privirix.sdk.addition.purchase.PurchaseUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** AdditionManager and PurchaseUtil as the additions call them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public final TestRule gameServer = AppHarness.gameServer();

    @Test
    public void everyEventHandlerGetsEachEventEvenAfterAFailingOne() {
        List<Map<String, String>> received = new ArrayList<>();
        // Throws on every event, to show that one failing handler does not stop the others.
        IAdditionEventHandle failing = (type, status, params) -> {
            throw new IllegalStateException("handler failure");
        };
        IAdditionEventHandle recording = (type, status, params) -> received.add(params);
        AdditionManager.RegEventHandle(failing);
        AdditionManager.RegEventHandle(recording);
        // Registered twice but expected to be called once, so a duplicate registration must not
        // add a second delivery.
        AdditionManager.RegEventHandle(recording);

        // Arguments after the type and status are key and value pairs: "b" with a null value is
        // dropped, and a trailing "c" with no value is dropped too, leaving only a=1.
        AdditionManager.handleEvent("test", 0, "a", "1", "b", null, "c");
        assertEquals(1, received.size());
        assertEquals("1", received.get(0).get("a"));
        assertFalse(received.get(0).containsKey("b") || received.get(0).containsKey("c"));

        AdditionManager.UnregEventHandle(recording);
        AdditionManager.UnregEventHandle(failing);
        // Once both handlers are unregistered, no handler may receive this event, so the count
        // stays at 1.
        AdditionManager.handleEvent("test", 0, "a", "2");
        assertEquals(1, received.size());
    }

    @Test
    public void additionCallsKeepTheLastAnswerAndFindSupportAnywhere() throws Exception {
        AppHarness.metaData().putString("Addition_Recording", RecordingAddition.class.getName());
        AppHarness.metaData().putString("Addition_Recording2", RecordingAddition.class.getName());
        // Names a class that does not exist; regAddition must still register the two working
        // additions.
        AppHarness.metaData().putString("Addition_Missing", "com.example.NoSuchAddition");
        // An activity that is built but not launched is enough, because regAddition only needs the
        // meta-data through currentActivity.
        ToolUtil.currentActivity = Robolectric.buildActivity(Activity.class).get();
        AdditionManager.regAddition();

        Map<String, String> params = Collections.singletonMap("value", "7");
        // Both additions answer the value 7, so the result is 7 whichever one answers last.
        assertEquals(7, AdditionManager.evalReturnIntAdditions("answer", params));
        assertEquals(0, AdditionManager.evalReturnIntAdditions("noSuchMethod", params));
        // Method names are matched without regard to case.
        assertEquals(1, AdditionManager.IsMethodSupport("ANSWER"));
        // showVideoAd is provided by an addition from the app's own manifest, not by the recording
        // addition.
        assertEquals(1, AdditionManager.IsMethodSupport("showVideoAd"));
        assertEquals(0, AdditionManager.IsMethodSupport("noSuchMethod"));

        // Both refuse, so whichever comes first, the other's onInit must still run.
        RecordingAddition first = (RecordingAddition) AppHarness.addition("Recording");
        RecordingAddition second = (RecordingAddition) AppHarness.addition("Recording2");
        first.initAnswer = false;
        second.initAnswer = false;
        // Init fails if any addition refuses; each list holds exactly one onInit, so one refusal
        // must not stop or repeat the others.
        assertFalse(AdditionManager.initAdditions(params));
        assertEquals(Collections.singletonList("onInit"), first.calls);
        assertEquals(Collections.singletonList("onInit"), second.calls);
    }

    @Test
    public void purchaseItemsAreFoundAndPrePurchasedOnTheGameServer() throws Exception {
        AppHarness.launch(AppHarness.launcherClass());

        // The sku is matched without regard to case.
        assertEquals("120", PurchaseUtil.findPurchase("WJDMX.GEM.60").price);
        assertEquals("wjdmx.gem.300", PurchaseUtil.findPurchase(1, 300).sku);
        // Returns null when no item matches, while findPurchases returns an empty array.
        assertNull(PurchaseUtil.findPurchase(3, 1));
        assertEquals(1, PurchaseUtil.findPurchases(2, 30).length);
        assertEquals(0, PurchaseUtil.findPurchases(3, 1).length);
        assertArrayEquals(new String[]{"wjdmx.gem.60", "wjdmx.gem.300", "wjdmx.gem.1500", "wjdmx.monthcard"}, PurchaseUtil.GetAllSkus());
        int count = 0;
        // Counts the items by walking the iterator to its end, which must agree with the four skus
        // listed above.
        for (Iterator<PurchaseItem> items = PurchaseUtil.iterator(); items.hasNext(); items.next()) {
            count++;
        }
        assertEquals(4, count);

        PurchaseItem item = PurchaseUtil.findPurchase("wjdmx.gem.60");
        PurchaseTransaction trans = new PurchaseTransaction("guest1", "hero", "s1", "order-1", item);
        List<String> answers = Collections.synchronizedList(new ArrayList<>());
        // The three requests answer on other threads in any order, hence the synchronized list and
        // the sort below.
        PurchaseUtil.PrePurchase("japan", "google", trans, (status, t) -> answers.add(status + " " + t.preOrder + " " + t.GetData("extra")));
        PurchaseUtil.PrePurchaseWithSign("http://notify", "japan", "google", trans, (status, t, sign) -> answers.add("signed " + status + " " + !sign.isEmpty()));
        PurchaseTransaction noAccount = new PurchaseTransaction(null, "hero", "s1", "order-2", item);
        // With no account the request is refused with status 1, and preOrder stays as the order
        // id.
        PurchaseUtil.PrePurchase("japan", "google", noAccount, (status, t) -> answers.add("refused " + status + " " + t.preOrder));
        AppHarness.waitFor("three pre-purchase answers", () -> answers.size() == 3);
        // Sorting fixes the order: "0 ..." comes before "refused ..." before "signed ...", since
        // '0' sorts before 'r' and 'r' before 's'.
        Collections.sort(answers);
        assertTrue(answers.get(0), answers.get(0).matches("0 PRE\\d+ order-1"));
        assertEquals("refused 1 order-2", answers.get(1));
        assertEquals("signed 0 true", answers.get(2));

        // Without a pre-purchase URL the handler runs before PrePurchase returns, with status 0
        // and the order id unchanged, so a plain list is enough and no wait is needed.
        AppHarness.metaData().remove("PurchasePreURL");
        List<String> direct = new ArrayList<>();
        PurchaseUtil.PrePurchase("japan", "google", noAccount, (status, t) -> direct.add(status + " " + t.preOrder));
        assertEquals(Collections.singletonList("0 order-2"), direct);
    }

    @Test
    public void aFailedItemLoadIsRetriedEveryTwoSeconds() throws Exception {
        AppHarness.launch(AppHarness.launcherClass());
        AtomicBoolean loaded = new AtomicBoolean();
        PurchaseUtil.SetCallback(() -> loaded.set(true));
        // Points the item load at a file that does not exist, so the first load fails.
        AppHarness.metaData().putString("PurchaseInfoFile", "missing.json");
        ShadowLog.clear();
        PurchaseUtil.init();
        AppHarness.waitFor("the failed load", () -> ShadowLog.getLogsForTag(QCLogger.LogTag).stream()
                .anyMatch(log -> log.msg.contains("missing.json")));
        assertFalse(loaded.get());

        // The retry is posted after that line is logged, so the main clock moves on inside the wait.
        AppHarness.metaData().putString("PurchaseInfoFile", "purchase_info.json");
        AppHarness.waitFor("the retried load", () -> {
            // Each pass moves the main looper clock on by 200 ms, so the two-second retry becomes
            // due after about ten passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return loaded.get();
        });
    }
}
