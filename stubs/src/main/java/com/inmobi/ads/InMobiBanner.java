// Stand-in for the InMobi SDK, not the real one: a plain banner view that loads without a network.
package com.inmobi.ads;

import android.content.Context;
import android.view.View;

import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import standin.StandIn;

public class InMobiBanner extends View {
    private BannerAdListener mListener;

    /**
     * The placement id goes unused here, unlike InMobi.
     */
    public InMobiBanner(Context context, long placementId) {
        super(context);
        StandIn.banner(this, new Runnable() {
            @Override
            public void run() {
                mListener.onAdInteraction(InMobiBanner.this, new HashMap<Object, Object>());
            }
        });
    }

    public void setListener(BannerAdListener listener) {
        mListener = listener;
    }

    /**
     * Empty here, so the banner never reloads by itself, unlike InMobi, which auto-refreshes
     * banners unless this turns it off.
     */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    /** Fails when the SDK was given no account id. */
    public void load() {
        StandIn.load(InMobiSdk.getAccountId(), new Runnable() {
            @Override
            public void run() {
                mListener.onAdLoadSucceeded(InMobiBanner.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus("No account id"));
            }
        });
    }

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }
}
