/*
 * Requests TapIt banners for the zone given by the network key and adds each received banner view
 * to the AdLibView. handle() creates the view, attaches MyAdListener and starts requesting. The
 * view reaches the layout only through onReceiveBannerAd, and stop() ends the requests.
 */
package com.solrelix.adlib.adapters;

import android.util.Log;
import android.widget.RelativeLayout;

import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibView;
import com.tapit.advertising.TapItBannerAdView;

public class TapItAdapter extends AdLibAdapter {

    private TapItBannerAdView mAdView;

    public TapItAdapter(AdLibView layout, AdNetworkObject adNetwork) {
        super(layout, adNetwork);
    }

    /**
     * Being an inner class lets its callbacks call the adapter's loadViewIntoLayout directly.
     * Error, fullscreen and leave-application events are only logged or ignored.
     */
    private class MyAdListener implements TapItBannerAdView.BannerAdListener {

        MyAdListener() {
        }

        @Override
        public void onReceiveBannerAd(TapItBannerAdView adView) {
            Log.d(Util.TAG, "TapIt Banner Received");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Adds the view passed by the callback, wrapped to its content; errors never touch the
            // layout.
            loadViewIntoLayout(adView, params);
        }

        @Override
        public void onBannerAdError(TapItBannerAdView adView, String errorMsg) {
            Log.d(Util.TAG, "TapIt Banner Error " + errorMsg);
        }

        @Override
        public void onBannerAdFullscreen(TapItBannerAdView mTapItBannerAdView) {
        }

        @Override
        public void onBannerAdDismissFullscreen(TapItBannerAdView mTapItBannerAdView) {

        }

        @Override
        public void onBannerAdLeaveApplication(TapItBannerAdView mTapItBannerAdView) {

        }
    }

    @Override
    public void handle() {

        if (!isActive()) return;
        final AdLibView layout = layoutRef.get();
        if (layout == null) return;

        mAdView = new TapItBannerAdView(layout.getContext());
        mAdView.setListener(new MyAdListener());
        mAdView.setAdUpdateInterval(0);
        mAdView.startRequestingAdsForZone(mAdNetwork.getKey());   // the network key is the zone id
    }

    @Override
    protected boolean isActive() {
        // The active rule uses the "TapIt|active" key: a missing key or exactly "true" keeps the
        // adapter active, and any other value disables it.
        return mAdNetwork.getExtras().getString("TapIt|active", String.valueOf(true)).equals(String.valueOf(true));
    }

    @Override
    public void stop() {
        // mAdView stays null until handle() gets past its active and layout checks.
        if (mAdView != null) {
            mAdView.stopRequestingAds();
        }
    }
}
