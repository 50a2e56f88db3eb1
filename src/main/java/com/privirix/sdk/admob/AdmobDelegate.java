/*
 * Shows rewarded video ads through the Google Mobile Ads SDK and reports each failed show and each
 * close to AdditionManager as events tagged "network_type" "admob". onCreate reads the unit id
 * from the manifest and starts SDK initialization, after which AdmobInitListener creates and loads
 * the first RewardedAd. showVideoAd marks a show as in progress, shows the loaded ad on the UI
 * thread, and mAdCallback records the reward, reports it on close and loads the next ad. mShowId,
 * mResult and mSource are shared between the request and the callbacks, so only one show is
 * tracked at a time.
 */
package com.privirix.sdk.admob;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.privirix.sdk.AdditionManager;
import com.privirix.sdk.QCAddition;
import com.privirix.sdk.QCErrorCode;
import com.privirix.sdk.QCLogger;
import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAdSupport;

import java.util.Map;
import java.util.UUID;

public class AdmobDelegate extends QCAddition implements IAdSupport {
    /**
     * Read from the manifest key "AdmobUnitID"; every RewardedAd built here and in
     * AdmobInitListener uses it.
     */
    String mAdmobUnitId;
    /**
     * Null before initialization completes and after a failed load; showVideoAd then builds and
     * loads a replacement.
     */
    RewardedAd mRewardedAd;
    /**
     * Assigned only in onCreate, so the same Activity is used to create and show every ad
     * afterwards.
     */
    Activity mCurActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both fields must be set before initialize, because AdmobInitListener reads them to build
        // the first ad.
        mCurActivity = ToolUtil.currentActivity;
        mAdmobUnitId = ToolUtil.FindManifestData("AdmobUnitID");
        MobileAds.initialize(mCurActivity, new AdmobInitListener(this));
    }
    /**
     * Becomes 1 when onUserEarnedReward fires and is otherwise 0; it is sent as the "result" value
     * of the events.
     */
    private int mResult;
    /**
     * Non-null while a show is in progress, so a second showVideoAd call returns at once until a
     * close, a show failure or the nothing-loaded path clears it.
     */
    private String mShowId;
    private String mSource;

    @Override
    public void showVideoAd(Map<String, String> map) {
        if (mShowId != null) {
            return;
        }
        mResult = 0;
        // A map without a "source" key reports an empty source.
        mSource = map.containsKey("source") ? map.get("source") : "";
        // Only whether this id is null is checked in this class; its value acts as the in-progress
        // marker.
        mShowId = UUID.randomUUID().toString().replace("-", "");
        ToolUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The ad is touched on the UI thread. When nothing is loaded, the caller gets a
                // SYSTEM_ERROR with result 0 and the marker is cleared so a later call can retry;
                // an ad whose load failed is loaded again for that call.
                if (mRewardedAd != null && mRewardedAd.isLoaded()) {
                    mRewardedAd.show(mCurActivity, mAdCallback);
                } else {
                    mShowId = null;
                    mResult = 0;
                    AdditionManager.handleEvent("showVideoAd", QCErrorCode.SYSTEM_ERROR.ordinal(),
                            "source", mSource,
                            "result", String.valueOf(mResult),
                            "network_type", "admob");
                    if (mRewardedAd == null) {
                        // A non-null ad that is not yet loaded is left alone, so a load still in
                        // flight is not replaced.
                        mRewardedAd = new RewardedAd(mCurActivity, mAdmobUnitId);
                        mRewardedAd.loadAd(new AdRequest.Builder().build(), mAdLoadCallback);
                    }
                }
            }
        });
    }

    private RewardedAdCallback mAdCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            // Ad opened.
        }

        @Override
        public void onRewardedAdClosed() {
            // Ad closed.
            if (mShowId == null) {
                return;
            }
            mShowId = null;
            // For example, after the user watched to the reward point, onUserEarnedReward set
            // mResult to 1 and this event carries result "1".
            AdditionManager.handleEvent("closeVideoAd", QCErrorCode.SUCCESS.ordinal(),
                    "source", mSource,
                    "result", String.valueOf(mResult),
                    "network_type", "admob");
            mResult = 0;
            // A RewardedAd can be shown only once, so a new one is created and loaded for the next
            // showVideoAd call.
            mRewardedAd = null;
            mRewardedAd = new RewardedAd(mCurActivity, mAdmobUnitId);
            mRewardedAd.loadAd(new AdRequest.Builder().build(), mAdLoadCallback);
        }

        @Override
        public void onUserEarnedReward(RewardItem reward) {
            // User earned reward.
            mResult = 1;
        }

        @Override
        public void onRewardedAdFailedToShow(int errorCode) {
            // Ad failed to display.
            ToolUtil.ShowMessage("广告播放失败：" + errorCode);
            QCLogger.d(String.format("Ad failed to display, errorCode : %d", errorCode));
            // Clearing the marker lets the next showVideoAd call try again; the ad object is kept.
            mShowId = null;
            mResult = 0;
            AdditionManager.handleEvent("showVideoAd", QCErrorCode.SYSTEM_ERROR.ordinal(),
                    "source", mSource,
                    "result", String.valueOf(mResult),
                    "network_type", "admob");
        }
    };

    /**
     * A failed load is logged and drops the ad, so the next showVideoAd loads a fresh one;
     * showVideoAd checks isLoaded() itself instead of relying on these callbacks.
     */
    RewardedAdLoadCallback mAdLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            // Ad successfully loaded.
        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            // Ad failed to load.
            QCLogger.d(String.format("Ad failed to load，errorCode：%d", errorCode));
            mRewardedAd = null;
        }
    };
}
