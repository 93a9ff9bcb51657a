// Stand-in for the StartApp SDK, not the real one: a plain banner view that loads without a
// network.
package com.startapp.android.publish.banner;

import android.content.Context;
import android.view.View;

import com.startapp.android.publish.StartAppSDK;

import standin.StandIn;

public class Banner extends View {
    private BannerListener mListener;

    /** Loads at once; fails when the SDK was given no app id. */
    public Banner(Context context) {
        super(context);
        StandIn.banner(this, new Runnable() {
            @Override
            public void run() {
                mListener.onClick(Banner.this);
            }
        });
        StandIn.load(StartAppSDK.getAppId(), new Runnable() {
            @Override
            public void run() {
                mListener.onReceiveAd(Banner.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                mListener.onFailedToReceiveAd(Banner.this);
            }
        });
    }

    public void setBannerListener(BannerListener listener) {
        mListener = listener;
    }
}
