// Stand-in for the AppLovin SDK, not the real one: the interstitial that the ad service received
// last, shown as a plain dialog.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinAdService;

import standin.StandIn;

public final class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {
    }

    public static boolean isAdReadyToDisplay(Context context) {
        return AppLovinAdService.sReadyInterstitial != null;
    }

    /** Shows the ready interstitial once. */
    public static void show(Activity activity) {
        if (AppLovinAdService.sReadyInterstitial == null) {
            return;
        }
        AppLovinAdService.sReadyInterstitial = null;
        StandIn.showDialog(activity, StandIn.NOTHING, StandIn.NOTHING, StandIn.NOTHING);
    }
}
