// Stand-in for the InMobi SDK, not the real one: an interstitial shown as a plain dialog.
package com.inmobi.ads;

import android.content.Context;

import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import standin.StandIn;

public class InMobiInterstitial {
    private final Context mContext;
    private final InterstitialAdListener mListener;
    private boolean mReady;

    /**
     * The placement id goes unused in this stub, unlike InMobi, which loads the ad for that
     * placement.
     */
    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener listener) {
        mContext = context;
        mListener = listener;
    }

    /** Fails when the SDK was given no account id. */
    public void load() {
        StandIn.load(InMobiSdk.getAccountId(), new Runnable() {
            @Override
            public void run() {
                mReady = true;
                mListener.onAdLoadSucceeded(InMobiInterstitial.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("No account id"));
            }
        });
    }

    /** True from the load until the ad is shown: each ad shows once. */
    public boolean isReady() {
        return mReady;
    }

    public void show() {
        if (!mReady) {
            return;
        }
        mReady = false;
        StandIn.showDialog(mContext, new Runnable() {
            @Override
            public void run() {
                mListener.onAdDisplayed(InMobiInterstitial.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onAdInteraction(InMobiInterstitial.this, new HashMap<Object, Object>());
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }

    public interface InterstitialAdListener {
        void onAdLoadSucceeded(InMobiInterstitial ad);

        void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiInterstitial ad);

        void onAdDismissed(InMobiInterstitial ad);

        void onAdInteraction(InMobiInterstitial ad, Map<Object, Object> params);

        void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards);

        void onUserLeftApplication(InMobiInterstitial ad);
    }
}
