/*
 * Shows Conversant banners through a GSMobileBannerAdView created with the network key. handle()
 * registers the inner BannerListener and calls refresh() to fetch an ad. When an ad is fetched,
 * the listener adds the view through loadViewIntoLayout(); a clickthrough records a click. The
 * remaining events are ignored or only logged.
 */
package com.solrelix.adlib.adapters;

import android.util.Log;
import android.widget.RelativeLayout;

import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSMobileBannerAdView;
import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibView;

public class ConversantAdapter extends AdLibAdapter {

    /**
     * Created in handle() and added to the layout by the listener once an ad is fetched.
     */
    private GSMobileBannerAdView mAdView;

    public ConversantAdapter(AdLibView layout, AdNetworkObject adNetwork) {
        super(layout, adNetwork);
    }

    @Override
    public void handle() {
        if (!isActive()) {
            return;
        }
        AdLibView layout = layoutRef.get();
        if (layout == null) {
            return;
        }
        mAdView = new GSMobileBannerAdView(layout.getActivity(), mAdNetwork.getKey());
        mAdView.addListener(new BannerListener());
        // Starts the fetch; the result arrives through onFetchedAd() or onFailedToFetchAd().
        mAdView.refresh();
    }

    private class BannerListener implements GSAdListener {
        @Override
        public void onAdClickthrough(GSAd gsAd) {
            // A clickthrough is the only event counted as a click.
            recordClick();
        }

        @Override
        public void onAdDismissal(GSAd gsAd) {}

        @Override
        public void onAdExpansion(GSAd gsAd) {}

        @Override
        public void onAdResize(GSAd gsAd, int x, int y, int width, int height) {}

        @Override
        public void onFailedToFetchAd(GSAd gsAd, GSAdErrorCode errorCode) {
            // A failure is only logged; no other network is tried here.
            Log.d(Util.TAG, "Conversant Banner Failed Loaded");
        }

        @Override
        public void onFetchedAd(GSAd gsAd) {
            Log.d(Util.TAG, "Conversant Banner Loaded");

            RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The return value is ignored; on refusal the base class calls stop(), which does
            // nothing in this adapter.
            loadViewIntoLayout(mAdView, adLayout);
        }

        @Override
        public void onAdCollapse(GSAd gsAd) {}
    }

    @Override
    protected boolean isActive() {
        // If the "Conversant|active" extra is absent, it defaults to "true".
        return mAdNetwork.getExtras().getString("Conversant|active", String.valueOf(true)).equals(String.valueOf(true));
    }

    @Override
    public void stop() {}
}
