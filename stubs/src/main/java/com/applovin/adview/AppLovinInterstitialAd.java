// Stand-in for the AppLovin SDK, not the real one: the interstitial that the ad service received
// last, shown as a plain dialog.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdService;

import standin.StandIn;

public final class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {
    }

    public static boolean isAdReadyToDisplay(Context context) {
        return AppLovinAdService.sReadyInterstitial != null;
    }

    /** Shows the ready interstitial once, telling the listeners of its display, clicks and end. */
    public static void show(Activity activity, final AppLovinAdDisplayListener displayListener,
                            final AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = AppLovinAdService.sReadyInterstitial;
        if (ad == null) {
            return;
        }
        AppLovinAdService.sReadyInterstitial = null;
        StandIn.showDialog(activity, new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(ad);
            }
        }, new Runnable() {
            @Override
            public void run() {
                clickListener.adClicked(ad);
            }
        }, new Runnable() {
            @Override
            public void run() {
                displayListener.adHidden(ad);
            }
        });
    }
}
