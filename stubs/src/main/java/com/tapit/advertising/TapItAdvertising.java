// Stand-in for the TapIt SDK, not the real one: only the members AdLib calls.
package com.tapit.advertising;

import android.content.Context;

public final class TapItAdvertising {
    private static final TapItAdvertising INSTANCE = new TapItAdvertising();

    private TapItAdvertising() {
    }

    public static TapItAdvertising get() {
        return INSTANCE;
    }

    /** Starts loading an interstitial for the zone; the ad's listener hears the result. */
    public TapItInterstitialAd getInterstitialAdForZone(Context context, String zone) {
        return new TapItInterstitialAd(context, zone);
    }
}
