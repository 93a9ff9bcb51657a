/*
 * Shows a StartApp banner in an AdLibView. handle() initialises the SDK with the two network keys
 * and adds the banner to the layout at once, centred horizontally, before any ad is received. The
 * class is its own banner listener, so a failed load removes that view again and a click is
 * recorded.
 */
package com.solrelix.adlib.adapters;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibView;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

public class StartAppAdapter extends AdLibAdapter implements BannerListener {
    public StartAppAdapter(AdLibView layout, AdNetworkObject adNetwork) {
        super(layout, adNetwork);
    }

    @Override
    public void handle() {

        // Same rule as the other adapters, using "StartApp|active": any value other than exactly
        // "true" stops here.
        if (!isActive()) return;

        final AdLibView layout = layoutRef.get();
        if (layout == null) return;

        StartAppSDK.init(layout.getActivity(), mAdNetwork.getKey(), mAdNetwork.getKey2(), false);

        Banner startAppBanner = new Banner(layout.getActivity());
        startAppBanner.setBannerListener(this);

        RelativeLayout.LayoutParams bannerParameters =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The view is placed here rather than in onReceiveAd, which only logs.
        loadViewIntoLayout(startAppBanner, bannerParameters);
    }

    @Override
    protected boolean isActive() {
        return mAdNetwork.getExtras().getString("StartApp|active", String.valueOf(true)).equals(String.valueOf(true));
    }

    @Override
    public void stop() {
        StartAppSDK.getInstance().onActivityStopped(layoutRef.get().getActivity());
    }

    @Override
    public void onReceiveAd(View bannerView) {

        Log.d(Util.TAG, "StartApp onReceiveAd");
    }

    @Override
    public void onFailedToReceiveAd(View view) {

        Log.d(Util.TAG, "StartApp onFailedToReceiveAd");
        // Takes the reported view out of the layout, undoing the placement made in handle().
        layoutRef.get().removeView(view);
    }

    @Override
    public void onClick(View view) {

        Log.d(Util.TAG, "StartApp onClick");
        recordClick();
    }
}
