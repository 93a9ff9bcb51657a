// Stand-in for the older InMobi SDK, not the real one: a plain banner view that loads without a
// network.
package com.inmobi.monetization;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;

import standin.StandIn;

public class IMBanner extends View {
    private final String mAppId;
    private IMBannerListener mListener;

    public IMBanner(Activity activity, String appId, int slotSize) {
        super(activity);
        mAppId = appId;
        StandIn.banner(this, new Runnable() {
            @Override
            public void run() {
                mListener.onBannerInteraction(IMBanner.this, new HashMap<String, String>());
            }
        });
    }

    public void setIMBannerListener(IMBannerListener listener) {
        mListener = listener;
    }

    public void setRefreshInterval(int seconds) {
    }

    /** Fails when the banner was given no app id. */
    public void loadBanner() {
        StandIn.load(mAppId, new Runnable() {
            @Override
            public void run() {
                mListener.onBannerRequestSucceeded(IMBanner.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onBannerRequestFailed(IMBanner.this, IMErrorCode.INVALID_REQUEST);
            }
        });
    }

    public void stopLoading() {
    }
}
