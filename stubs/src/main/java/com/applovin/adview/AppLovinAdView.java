// Stand-in for the AppLovin SDK, not the real one: a plain banner view.
package com.applovin.adview;

import android.app.Activity;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import standin.StandIn;

public class AppLovinAdView extends View {
    private AppLovinAdClickListener mClickListener;
    private AppLovinAd mAd;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Activity activity) {
        super(activity);
        StandIn.banner(this, new Runnable() {
            @Override
            public void run() {
                if (mAd != null && mClickListener != null) {
                    mClickListener.adClicked(mAd);
                }
            }
        });
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        mClickListener = listener;
    }

    /** Shows the ad; only a rendered ad can be clicked. */
    public void renderAd(AppLovinAd ad) {
        mAd = ad;
    }

    public void destroy() {
        mAd = null;
    }
}
