/*
 * Fetches a GSFullscreenAd for the network key and displays it on request. handle() creates the
 * ad, attaches an InterstitialListener and starts the fetch. The listener maps a successful fetch,
 * a failed fetch, dismissal and click-through to triggerOnLoad, triggerOnError, triggerOnDismiss
 * and recordClick. show() needs handle() to have created the ad, displays it only if it is ready,
 * and fires triggerOnShow itself right after display().
 */
package com.solrelix.adlib.adapters;

import android.util.Log;

import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSFullscreenAd;
import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibInterstitialView;

public class ConversantInterstitialAdapter extends AdLibInterstitialAdapter {

    private GSFullscreenAd mAdView;

    public ConversantInterstitialAdapter(AdLibInterstitialView layout, AdNetworkObject adNetwork) {
        super(layout, adNetwork);
    }

    @Override
    public void show() {
        // When the ad is not ready nothing is displayed and the listeners hear nothing.
        if (mAdView.isAdReady()) {
            mAdView.display();
            triggerOnShow();
        }
    }

    @Override
    protected boolean isActive() {
        // Active unless "Conversant|active" holds a value other than "true".
        return mAdNetwork.getExtras().getString("Conversant|active", String.valueOf(true)).equals(String.valueOf(true));
    }

    @Override
    public void stop() {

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
        mAdView = new GSFullscreenAd(layout.getActivity(), mAdNetwork.getKey());
        mAdView.addListener(new InterstitialListener());
        mAdView.fetch();
    }

    private class InterstitialListener implements GSAdListener {

        @Override
        public void onFailedToFetchAd(GSAd gsAd, GSAdErrorCode gsAdErrorCode) {
            triggerOnError();
            Log.d(Util.TAG, "Conversant Interstitial Failed Loaded");
        }

        @Override
        public void onFetchedAd(GSAd gsAd) {
            triggerOnLoad();
            Log.d(Util.TAG, "Conversant Interstitial Loaded");
        }

        @Override
        public void onAdDismissal(GSAd gsAd) {
            triggerOnDismiss();
            Log.d(Util.TAG, "Conversant Interstitial Dismissed");
        }

        @Override
        public void onAdClickthrough(GSAd gsAd) {
            recordClick();
        }

        /**
         * Expansion, collapse and resize callbacks are ignored.
         */
        @Override
        public void onAdExpansion(GSAd gsAd) {

        }

        @Override
        public void onAdCollapse(GSAd gsAd) {

        }

        @Override
        public void onAdResize(GSAd gsAd, int x, int y, int width, int height) {

        }
    }
}
