/*
 * Loads and shows an AppLovin interstitial, with the adapter itself acting as the SDK's load,
 * display and click listener. handle() gets the SDK instance for the network key and asks for the
 * next interstitial-sized ad; adReceived and failedToReceiveAd become triggerOnLoad and
 * triggerOnError. show() displays the ad only when the SDK reports one ready for the activity.
 * adDisplayed, adHidden and adClicked then map to triggerOnShow, triggerOnDismiss and recordClick.
 */
package com.solrelix.adlib.adapters;

import android.util.Log;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibInterstitialView;

public class AppLovinInterstitialAdapter extends AdLibInterstitialAdapter implements
        AppLovinAdClickListener,
        AppLovinAdLoadListener,
        AppLovinAdDisplayListener {

    private AppLovinAdView adView;

    public AppLovinInterstitialAdapter(AdLibInterstitialView layout, AdNetworkObject adNetwork) {
        super(layout, adNetwork);
    }

    @Override
    public void show() {
        AdLibInterstitialView layout = layoutRef.get();
        // When no ad is ready nothing is shown and no listener is called.
        if (AppLovinInterstitialAd.isAdReadyToDisplay(layout.getActivity())) {
            AppLovinInterstitialAd.show(layout.getActivity(), this, this);
        }
    }

    @Override
    protected boolean isActive() {
        // Active unless "AppLovin|active" is present with a value other than "true".
        return mAdNetwork.getExtras().getString("AppLovin|active", String.valueOf(true)).equals(String.valueOf(true));
    }

    @Override
    public void stop() {
        // With no ad view set, stop() does nothing.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void handle() {
        if (!isActive()) {
            return;
        }

        final AdLibInterstitialView layout = layoutRef.get();
        if (layout == null) {
            return;
        }

        //get you an SDK reference, and ask it for an interstitial with this adapter as listener
        AppLovinSdk.getInstance(mAdNetwork.getKey(), null, layout.getActivity()).getAdService()
                .loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
    }

    //    Listener methods
    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        Log.d(Util.TAG, "AppLovin clicked");
        recordClick();
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        triggerOnLoad();
        Log.d(Util.TAG, "AppLovin Interstitial loaded");
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        String errorMsg = "AppLovin failed to load: ";
        // Turns the SDK's code into a label used only in the log, and every code, known or not,
        // ends in the same triggerOnError; for example, 204 logs "AppLovin failed to load: No
        // fill".
        switch (errorCode) {
            case -500:
                errorMsg += "Incentivized server timeout";
                break;
            case -103:
                errorMsg += "No network";
                break;
            case -102:
                errorMsg += "fetch ad timout";
                break;
            case -6:
                errorMsg += "Unable to render Ad";
                break;
            case -1:
                errorMsg += "Unspecified";
                break;
            case 204:
                errorMsg += "No fill";
                break;
            default:
                errorMsg += "Unknown";
                break;
        }
        triggerOnError();
        Log.d(Util.TAG, errorMsg);
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        triggerOnShow();
        Log.d(Util.TAG, "AppLovin Interstitial displayed");
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        triggerOnDismiss();
        Log.d(Util.TAG, "AppLovin Interstitial hidden");
    }
}
