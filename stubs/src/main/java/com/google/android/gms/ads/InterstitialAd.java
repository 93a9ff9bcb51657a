// Stand-in for the AdMob SDK, not the real one: an interstitial shown as a plain dialog.
package com.google.android.gms.ads;

import android.content.Context;

import standin.StandIn;

public final class InterstitialAd {
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Context mContext;
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * The request is ignored in this stub, unlike AdMob, which sends the request's targeting with
     * the ad call.
     */
    public void loadAd(AdRequest request) {
        StandIn.load(mAdUnitId, new Runnable() {
            @Override
            public void run() {
                mLoaded = true;
                mListener.onAdLoaded();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    /** True from the load until the ad is shown: each ad shows once. */
    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        StandIn.showDialog(mContext, new Runnable() {
            @Override
            public void run() {
                mListener.onAdOpened();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onAdLeftApplication();
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onAdClosed();
            }
        });
    }
}
