// Stand-in for the Greystripe (Conversant) SDK, not the real one: a full-screen ad shown as a
// plain dialog.
package com.greystripe.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

public class GSFullscreenAd implements GSAd {
    private final Context mContext;
    private final String mAppId;
    private final List<GSAdListener> mListeners = new ArrayList<GSAdListener>();
    private boolean mReady;

    public GSFullscreenAd(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    public void addListener(GSAdListener listener) {
        mListeners.add(listener);
    }

    /** Fails when the ad was given no app id. */
    public void fetch() {
        StandIn.load(mAppId, new Runnable() {
            @Override
            public void run() {
                mReady = true;
                for (GSAdListener listener : mListeners) {
                    listener.onFetchedAd(GSFullscreenAd.this);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                for (GSAdListener listener : mListeners) {
                    listener.onFailedToFetchAd(GSFullscreenAd.this, GSAdErrorCode.INVALID_APPLICATION_ID);
                }
            }
        });
    }

    /** True from the fetch until the ad is displayed: each ad shows once. */
    public boolean isAdReady() {
        return mReady;
    }

    public void display() {
        if (!mReady) {
            return;
        }
        mReady = false;
        StandIn.showDialog(mContext, StandIn.NOTHING, new Runnable() {
            @Override
            public void run() {
                for (GSAdListener listener : mListeners) {
                    listener.onAdClickthrough(GSFullscreenAd.this);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                for (GSAdListener listener : mListeners) {
                    listener.onAdDismissal(GSFullscreenAd.this);
                }
            }
        });
    }
}
