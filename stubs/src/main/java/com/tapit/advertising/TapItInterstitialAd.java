// Stand-in for the TapIt SDK, not the real one: an interstitial shown as a plain dialog.
package com.tapit.advertising;

import android.content.Context;

import standin.StandIn;

/**
 * Any non-empty zone loads, because no ad server is asked, unlike the TapIt SDK; the result is
 * posted to the main looper, so a listener set right after getInterstitialAdForZone still hears
 * it.
 */
public final class TapItInterstitialAd {
    private final Context mContext;
    private TapItInterstitialAdListener mListener;
    private boolean mLoaded;

    /** Loads at once; fails when the zone is empty. */
    TapItInterstitialAd(Context context, String zone) {
        mContext = context;
        StandIn.load(zone, new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mListener.interstitialDidLoad(TapItInterstitialAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.interstitialDidFail(TapItInterstitialAd.this, "No zone");
            }
        });
    }

    public void setListener(TapItInterstitialAdListener listener) {
        mListener = listener;
    }

    /** Shows a loaded ad once; does nothing before the load. */
    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        StandIn.showDialog(mContext, StandIn.NOTHING, new Runnable() {
            @Override
            public void run() {
                mListener.interstitialActionWillLeaveApplication(TapItInterstitialAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.interstitialDidClose(TapItInterstitialAd.this);
            }
        });
    }

    public interface TapItInterstitialAdListener {
        void interstitialDidLoad(TapItInterstitialAd interstitial);

        void interstitialDidClose(TapItInterstitialAd interstitial);

        void interstitialDidFail(TapItInterstitialAd interstitial, String errorMessage);

        void interstitialActionWillLeaveApplication(TapItInterstitialAd interstitial);
    }
}
