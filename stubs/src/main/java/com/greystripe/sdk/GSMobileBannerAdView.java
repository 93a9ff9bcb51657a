// Stand-in for the Greystripe (Conversant) SDK, not the real one: a plain banner view that loads
// without a network.
package com.greystripe.sdk;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

public class GSMobileBannerAdView extends View implements GSAd {
    private final String mAppId;
    private final List<GSAdListener> mListeners = new ArrayList<GSAdListener>();

    public GSMobileBannerAdView(Context context, String appId) {
        super(context);
        mAppId = appId;
        StandIn.banner(this, new Runnable() {
            @Override
            public void run() {
                for (GSAdListener listener : mListeners) {
                    listener.onAdClickthrough(GSMobileBannerAdView.this);
                }
            }
        });
    }

    public void addListener(GSAdListener listener) {
        mListeners.add(listener);
    }

    /** Fetches a banner; fails when the view was given no app id. */
    public void refresh() {
        StandIn.load(mAppId, new Runnable() {
            @Override
            public void run() {
                for (GSAdListener listener : mListeners) {
                    listener.onFetchedAd(GSMobileBannerAdView.this);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                for (GSAdListener listener : mListeners) {
                    listener.onFailedToFetchAd(GSMobileBannerAdView.this, GSAdErrorCode.INVALID_APPLICATION_ID);
                }
            }
        });
    }
}
