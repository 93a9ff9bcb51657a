// Stand-in for the TapIt SDK, not the real one: a plain banner view that loads without a network.
package com.tapit.advertising;

import android.content.Context;
import android.view.View;

import standin.StandIn;

/**
 * Any non-empty zone gets a banner, because no ad server is asked, unlike the TapIt SDK; a result
 * that is posted after stopRequestingAds is dropped, because each result is checked against
 * mRequesting.
 */
public class TapItBannerAdView extends View {
    private BannerAdListener mListener;
    private int mUpdateSeconds;
    private String mZone;
    private boolean mRequesting;
    private final Runnable mRequest = new Runnable() {
        @Override
        public void run() {
            StandIn.load(mZone, new Runnable() {
                @Override
                public void run() {
                    if (mRequesting) {
                        mListener.onReceiveBannerAd(TapItBannerAdView.this);
                        if (mUpdateSeconds > 0) {
                            StandIn.postDelayed(mRequest, mUpdateSeconds * 1000L);
                        }
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (mRequesting) {
                        mListener.onBannerAdError(TapItBannerAdView.this, "No zone");
                    }
                }
            });
        }
    };

    public TapItBannerAdView(Context context) {
        super(context);
        StandIn.banner(this, new Runnable() {
            @Override
            public void run() {
                mListener.onBannerAdLeaveApplication(TapItBannerAdView.this);
            }
        });
    }

    public void setListener(BannerAdListener listener) {
        mListener = listener;
    }

    /** Seconds between banners; 0 asks for one banner only. */
    public void setAdUpdateInterval(int seconds) {
        mUpdateSeconds = seconds;
    }

    /** Fails when the zone is empty. */
    public void startRequestingAdsForZone(String zone) {
        mZone = zone;
        mRequesting = true;
        mRequest.run();
    }

    public void stopRequestingAds() {
        mRequesting = false;
        StandIn.cancel(mRequest);
    }

    public interface BannerAdListener {
        void onReceiveBannerAd(TapItBannerAdView adView);

        void onBannerAdError(TapItBannerAdView adView, String errorMessage);

        void onBannerAdFullscreen(TapItBannerAdView adView);

        void onBannerAdDismissFullscreen(TapItBannerAdView adView);

        void onBannerAdLeaveApplication(TapItBannerAdView adView);
    }
}
