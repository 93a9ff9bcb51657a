/*
 * Loads an AdMob interstitial when handle() runs and passes the SDK's lifecycle callbacks on to
 * the base adapter's triggers. handle() builds the InterstitialAd with the network key as its ad
 * unit id and attaches a listener. The listener maps a load to triggerOnLoad, opening to
 * triggerOnShow, leaving the app to recordClick, closing to triggerOnDismiss and a load failure to
 * triggerOnError. show() needs handle() to have created the ad first, and it reports an error
 * instead of showing when the ad has not finished loading.
 */
package com.solrelix.adlib.adapters;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibInterstitialView;

public class AdMobInterstitialAdapter extends AdLibInterstitialAdapter {

    /**
     * Created anew on each handle() call, so a later call replaces the earlier ad and its
     * listener.
     */
    private InterstitialAd mInterstitialAd;

    public AdMobInterstitialAdapter(AdLibInterstitialView layout, AdNetworkObject adNetwork) {
        super(layout, adNetwork);
    }

    @Override
    public void show() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            triggerOnError();
            Log.d(Util.TAG, "AdMob Could not show the interstitial");
        }
    }

    @Override
    protected boolean isActive() {
        // The network counts as active unless its extras hold "AdMob|active" with a value other
        // than "true"; a missing key falls back to "true".
        return mAdNetwork.getExtras().getString("AdMob|active", String.valueOf(true)).equals(String.valueOf(true));
    }

    @Override
    public void stop() {

    }

    @Override
    public void handle() {
        if (!isActive()) {
            return;
        }

        // If the view has been collected nothing is loaded and mInterstitialAd keeps its previous
        // value.
        final AdLibInterstitialView layout = layoutRef.get();
        if (layout == null) {
            return;
        }
        mInterstitialAd = new InterstitialAd(layout.getContext());
        mInterstitialAd.setAdUnitId(mAdNetwork.getKey());
        mInterstitialAd.setAdListener(new MyAdListener(layout.getContext()));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    private class MyAdListener extends AdListener {

        /**
         * The context argument is not kept.
         */
        public MyAdListener(Context context) {

        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            triggerOnError();
            Log.d(Util.TAG, "AdMob failed to load");
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            triggerOnLoad();
            Log.d(Util.TAG, "AdMob Interstitial Loaded");
        }

        @Override
        public void onAdOpened() {
            triggerOnShow();
            Log.d(Util.TAG, "AdMob Interstitial shown");
        }

        @Override
        public void onAdLeftApplication() {
            // Leaving the app is what counts as the click.
            recordClick();
            Log.d(Util.TAG, "AdMob Interstitial clicked");
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            triggerOnDismiss();
            Log.d(Util.TAG, "AdMob Interstitial Closed");
        }
    }
}
