// Stand-in for the AppLovin SDK, not the real one: ads are made here without a network.
package com.applovin.sdk;

import standin.StandIn;

public final class AppLovinAdService {
    /** The error code reported for an empty SDK key. */
    private static final int INVALID_SDK_KEY = -1;

    /**
     * Stand-in plumbing, not an SDK member: the interstitial received last and not yet shown,
     * which AppLovinInterstitialAd displays.
     */
    public static AppLovinAd sReadyInterstitial;

    private final String mSdkKey;

    AppLovinAdService(String sdkKey) {
        mSdkKey = sdkKey;
    }

    /** Fails when the SDK was given an empty key. */
    public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        StandIn.load(mSdkKey, new Runnable() {
            @Override
            public void run() {
                AppLovinAd ad = new AppLovinAd();
                if (size == AppLovinAdSize.INTERSTITIAL) {
                    sReadyInterstitial = ad;
                }
                listener.adReceived(ad);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.failedToReceiveAd(INVALID_SDK_KEY);
            }
        });
    }
}
