// Stand-in for the AdMob SDK, not the real one: a plain banner view that loads without a network.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

import standin.StandIn;

public class AdView extends View {
    /** The error code reported for an empty ad unit id. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private String mAdUnitId;
    private AdListener mListener;

    public AdView(Context context) {
        super(context);
        StandIn.banner(this, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdOpened();
                    mListener.onAdLeftApplication();
                }
            }
        });
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        StandIn.load(mAdUnitId, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdLoaded();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    /** A destroyed banner reports nothing more. */
    public void destroy() {
        mListener = null;
    }
}
