package com.privirix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.app.BaseApplication;
import com.privirix.sdk.unity.PriviRixUnityActivity;
import com.privirix.sdk.unity.UnityCall;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherStartsWithEveryAdditionAndAnswersUnity() throws Exception {
        Class<? extends Activity> launcher = AppHarness.launcherClass();
        assertEquals(PriviRixUnityActivity.class, launcher);
        ActivityController<? extends Activity> controller = AppHarness.launch(launcher);

        assertNotNull(BaseApplication.getInstance());
        assertSame(controller.get(), ToolUtil.currentActivity);
        assertEquals(1, UnityCall.isMethodSupport("UnityAuth"));
        assertEquals(1, UnityCall.isMethodSupport("UnityShowVideoAd"));
        assertEquals(1, UnityCall.isMethodSupport("UnityDataAnalyze"));
        assertEquals(1, UnityCall.evalReturnInt("isInitFinished", "{}"));
        assertTrue(!ShadowLog.getLogsForTag(QCLogger.LogTag).isEmpty());
    }
}
