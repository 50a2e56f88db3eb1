/*
 * Drives login, logout and account binding through UnityCall.eval as the Unity game does, and
 * reads each reply the harness records under an event name such as auth, cancelauth or
 * bindAccount. Before each test the launcher activity is launched and messages are cleared;
 * Google, Facebook and Twitter sign-in screens are started for result from that activity, and
 * answerSignIn plays the screen's part. Guest state lives in PersistenceUtil values guest_acc and
 * guest_pwd, which tests read or overwrite to steer the next login. A test clears messages before
 * each call whose reply it awaits, so awaitEvent does not return an older reply.
 */
package com.privirix.sdk.japan;

import static com.privirix.sdk.AppHarness.awaitEvent;
import static com.privirix.sdk.AppHarness.clearMessages;
import static com.privirix.sdk.AppHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.privirix.sdk.AppHarness;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.Toolkit.PersistenceUtil;
import com.privirix.sdk.unity.UnityCall;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Guest, Google, Facebook and Twitter login, logout and account binding, as the Unity game calls them. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Reply values are strings, so the expected codes are QCErrorCode ordinals turned into text.
     */
    private static final String SUCCESS = String.valueOf(QCErrorCode.SUCCESS.ordinal());
    private static final String SYSTEM_ERROR = String.valueOf(QCErrorCode.SYSTEM_ERROR.ordinal());

    @Rule
    public final TestRule gameServer = AppHarness.gameServer();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = AppHarness.launch(AppHarness.launcherClass()).get();
        clearMessages();
    }

    /** Answers the sign-in screen that the app started, as the screen would. */
    private void answerSignIn(int resultCode, String userId) {
        // Must follow a call that started a sign-in screen for result; with nothing started,
        // started is null.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A null userId sends no data Intent, as a cancelled screen does; otherwise the id extra
        // names the signed-in user.
        Intent data = userId == null ? null : new Intent().putExtra("id", userId);
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private Map<String, String> auth(String type) {
        // Clearing first makes awaitEvent return this call's auth reply rather than one from an
        // earlier login in the same test.
        clearMessages();
        UnityCall.eval("UnityAuth", json("type", type));
        return awaitEvent("auth");
    }

    @Test
    public void guestLoginCreatesStoresAndReusesTheAccount() {
        Map<String, String> first = auth("guest");
        assertEquals(SUCCESS, first.get("errorCode"));
        assertEquals("guest", first.get("type"));
        String account = PersistenceUtil.getPersistentValue("guest_acc");
        // The uid given to the game is the stored guest_acc followed by a dot and more text.
        assertTrue(first.get("uid").startsWith(account + "."));

        clearMessages();
        // AutoAuth reuses the stored account rather than creating one, so guest_acc is unchanged
        // and the uid keeps its prefix.
        UnityCall.eval("AutoAuth", json("type", "guest"));
        Map<String, String> again = awaitEvent("auth");
        assertEquals(SUCCESS, again.get("errorCode"));
        assertEquals(account, PersistenceUtil.getPersistentValue("guest_acc"));
        assertTrue(again.get("uid").startsWith(account + "."));
    }

    @Test
    public void refusedGuestLoginIsASystemError() {
        auth("guest");
        // Overwriting the stored password makes the next guest login be refused: errorCode is
        // SYSTEM_ERROR while errCode carries the server's 401.
        PersistenceUtil.setPersistentValue("guest_pwd", "not-the-password");
        Map<String, String> refused = auth("guest");
        assertEquals(SYSTEM_ERROR, refused.get("errorCode"));
        assertEquals("401", refused.get("errCode"));
    }

    @Test
    public void unreadableGuestRepliesAreSystemErrors() throws Exception {
        // A reply without a code, as the purchase-limit URL gives.
        String noCode = AppHarness.metaData().getString("GetPurchaseLimit_URL");
        AppHarness.metaData().putString("CreateGuest_URL", noCode);
        AppHarness.metaData().putString("UserInfo_URL", noCode);
        // Relaunching makes the app read the meta-data just changed, so both guest requests now
        // get a reply without a code, reported as errCode -1.
        AppHarness.launch(AppHarness.launcherClass());
        Map<String, String> created = auth("guest");
        assertEquals(SYSTEM_ERROR, created.get("errorCode"));
        assertEquals("-1", created.get("errCode"));

        // Storing an account and password lets getUserInfo ask the server without a login first.
        PersistenceUtil.setPersistentValue("guest_acc", "guest1000");
        PersistenceUtil.setPersistentValue("guest_pwd", "secret");
        clearMessages();
        UnityCall.eval("getUserInfo", "{}");
        Map<String, String> info = awaitEvent("getUserInfo");
        assertEquals(SYSTEM_ERROR, info.get("errorCode"));
        assertEquals("-1", info.get("errCode"));
    }

    @Test
    public void googleLoginSignsInOnTheGameServer() {
        UnityCall.eval("UnityAuth", json("type", "google"));
        answerSignIn(Activity.RESULT_OK, "google-7");
        Map<String, String> auth = awaitEvent("auth");
        assertEquals(SUCCESS, auth.get("errorCode"));
        assertEquals("google", auth.get("type"));

        clearMessages();
        // Logging out reports which login type ended, here google.
        UnityCall.eval("UnityCancelAuth", "{}");
        Map<String, String> cancel = awaitEvent("cancelauth");
        assertEquals(SUCCESS, cancel.get("errorCode"));
        assertEquals("google", cancel.get("type"));
    }

    @Test
    public void cancelledGoogleSignInIsASystemErrorWithItsCode() {
        UnityCall.eval("UnityAuth", json("type", "google"));
        answerSignIn(Activity.RESULT_CANCELED, null);
        Map<String, String> auth = awaitEvent("auth");
        assertEquals(SYSTEM_ERROR, auth.get("errorCode"));
        // A cancelled Google screen is a SYSTEM_ERROR, not a cancel, and 12501 is passed on in
        // errCode.
        assertEquals("12501", auth.get("errCode"));
    }

    @Test
    public void facebookLoginSucceedsAndItsCancelIsACancelOperation() {
        UnityCall.eval("UnityAuth", json("type", "facebook"));
        answerSignIn(Activity.RESULT_OK, "fb-42");
        Map<String, String> auth = awaitEvent("auth");
        assertEquals(SUCCESS, auth.get("errorCode"));
        assertEquals("facebook", auth.get("type"));

        clearMessages();
        UnityCall.eval("UnityCancelAuth", "{}");
        assertEquals("facebook", awaitEvent("cancelauth").get("type"));

        clearMessages();
        UnityCall.eval("UnityAuth", json("type", "facebook"));
        answerSignIn(Activity.RESULT_CANCELED, null);
        // Unlike Google and Twitter, a cancelled Facebook screen is reported as CanelOperation
        // rather than SYSTEM_ERROR.
        assertEquals(String.valueOf(QCErrorCode.CanelOperation.ordinal()), awaitEvent("auth").get("errorCode"));
    }

    @Test
    public void twitterLoginSignsInOnTheGameServerAndItsFailureIsASystemError() {
        UnityCall.eval("UnityAuth", json("type", "twitter"));
        answerSignIn(Activity.RESULT_OK, "1234567");
        Map<String, String> auth = awaitEvent("auth");
        assertEquals(SUCCESS, auth.get("errorCode"));
        assertEquals("twitter", auth.get("type"));

        clearMessages();
        UnityCall.eval("UnityAuth", json("type", "twitter"));
        answerSignIn(Activity.RESULT_CANCELED, null);
        Map<String, String> failed = awaitEvent("auth");
        assertEquals(SYSTEM_ERROR, failed.get("errorCode"));
        // The failed Twitter reply also carries 3rdplatform set to japan.
        assertEquals("japan", failed.get("3rdplatform"));
    }

    @Test
    public void guestLogoutEndsTheSession() {
        auth("guest");
        clearMessages();
        // Cancelling after a guest login reports type guest.
        UnityCall.eval("UnityCancelAuth", "{}");
        Map<String, String> cancel = awaitEvent("cancelauth");
        assertEquals(SUCCESS, cancel.get("errorCode"));
        assertEquals("guest", cancel.get("type"));
    }

    @Test
    public void bindingTheGuestToGoogleEndsTheNeedToBind() {
        auth("guest");
        // After a guest login, needBindAccount and isShowGuestLogin both return 1 until a bind
        // succeeds.
        assertEquals(1, UnityCall.evalReturnInt("needBindAccount", "{}"));
        assertEquals(1, UnityCall.evalReturnInt("isShowGuestLogin", "{}"));

        clearMessages();
        UnityCall.eval("bindAccount", json("type", "google"));
        answerSignIn(Activity.RESULT_OK, "google-bind-1");
        assertEquals(SUCCESS, awaitEvent("bindAccount").get("errorCode"));
        // A successful Google bind turns isShowGuestLogin to 0, and getUserInfo then reports
        // isNeedBind 0.
        assertEquals(0, UnityCall.evalReturnInt("isShowGuestLogin", "{}"));

        clearMessages();
        UnityCall.eval("getUserInfo", "{}");
        assertEquals("0", awaitEvent("getUserInfo").get("isNeedBind"));

        // The same Google account now logs in to the bound guest account.
        String account = PersistenceUtil.getPersistentValue("guest_acc");
        UnityCall.eval("UnityAuth", json("type", "google"));
        answerSignIn(Activity.RESULT_OK, "google-bind-1");
        // No clear is needed before this login, since the clears at the bind and getUserInfo steps
        // already dropped the earlier auth reply.
        assertTrue(awaitEvent("auth").get("uid").startsWith(account + "."));
    }

    @Test
    public void withoutAStoredGuestBindingIsNeededAndACancelledBindFails() {
        // No guest login happens in this test, so the guest login is shown and getUserInfo reports
        // isNeedBind 1.
        assertEquals(1, UnityCall.evalReturnInt("isShowGuestLogin", "{}"));
        UnityCall.eval("getUserInfo", "{}");
        assertEquals("1", awaitEvent("getUserInfo").get("isNeedBind"));

        UnityCall.eval("bindAccount", json("type", "facebook"));
        answerSignIn(Activity.RESULT_CANCELED, null);
        Map<String, String> bind = awaitEvent("bindAccount");
        assertEquals(SYSTEM_ERROR, bind.get("errorCode"));
        // A cancelled bind fails as SYSTEM_ERROR and its reply has no message field.
        assertFalse(bind.containsKey("message"));
    }
}
