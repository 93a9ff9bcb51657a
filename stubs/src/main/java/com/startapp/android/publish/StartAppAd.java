// Stand-in for the StartApp SDK, not the real one: an interstitial shown as a plain dialog.
package com.startapp.android.publish;

import android.content.Context;

import standin.StandIn;

public class StartAppAd extends Ad {
    private final Context mContext;
    private boolean mReady;

    public StartAppAd(Context context) {
        mContext = context;
    }

    /** Fails when the SDK was given no app id. */
    public void loadAd(final AdEventListener listener) {
        StandIn.load(StartAppSDK.getAppId(), new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onReceiveAd(StartAppAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(StartAppAd.this);
            }
        });
    }

    /** Shows a loaded ad once; before the load, or shown already, it is not displayed. */
    public void showAd(final AdDisplayListener listener) {
        if (!mReady) {
            listener.adNotDisplayed(this);
            return;
        }
        mReady = false;
        StandIn.showDialog(mContext, new Runnable() {
            @Override
            public void run() {
                listener.adDisplayed(StartAppAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.adClicked(StartAppAd.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                listener.adHidden(StartAppAd.this);
            }
        });
    }
}
