/*
 * Once MobileAds initialization completes, creates the delegate's first RewardedAd and starts
 * loading it with the delegate's shared load callback. It writes AdmobDelegate's package-private
 * fields directly, so the unit id and activity must already be set, as onCreate does before
 * calling initialize.
 */
package com.privirix.sdk.admob;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardedAd;

class AdmobInitListener implements OnInitializationCompleteListener {
    final AdmobDelegate owner;
    AdmobInitListener(AdmobDelegate owner) {
        this.owner = owner;
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
        owner.mRewardedAd = new RewardedAd(owner.mCurActivity, owner.mAdmobUnitId);
        owner.mRewardedAd.loadAd(new AdRequest.Builder().build(), owner.mAdLoadCallback);
    }
}
