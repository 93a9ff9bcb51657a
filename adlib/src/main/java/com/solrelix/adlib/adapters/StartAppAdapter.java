/*
 * Places a StartApp banner, centred horizontally, into an AdLibView. handle() checks the extras
 * switch and initialises the SDK with both network keys. The adapter itself is the banner
 * listener: a failed load removes the banner view from the layout again, and a click is recorded.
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
		if (isActive() == false)
			return;

		final AdLibView layout = layoutRef.get();
		
		if (layout == null) {
			return;
		}

		StartAppSDK.init(layout.getActivity(), mAdNetwork.getKey(),
				mAdNetwork.getKey2(), false);
		
		// The banner is added to the layout at once, before any ad is received;
		// onFailedToReceiveAd takes it out again.
		Banner startAppBanner = new Banner(layout.getActivity());
		startAppBanner.setBannerListener(this);
		RelativeLayout.LayoutParams bannerParameters = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		bannerParameters.addRule(RelativeLayout.CENTER_HORIZONTAL);
		loadViewIntoLayout(startAppBanner, bannerParameters);
	}

	@Override
	protected boolean isActive() {
		// Disabled only when "StartApp|active" is present and not exactly "true".
		return (mAdNetwork.getExtras().getString("StartApp|active", String.valueOf(true)).equals(String.valueOf(true)));
	}

	@Override
	public void stop() {
	}

	@Override
	public void onReceiveAd(View view) {
		Log.d(Util.TAG, "StartApp onReceiveAd");
	}

	@Override
	public void onFailedToReceiveAd(View view) {
		Log.d(Util.TAG, "StartApp onFailedToReceiveAd");
		// Removes the failed banner view from the layout that is held by reference.
		layoutRef.get().removeView(view);
	}

	@Override
	public void onClick(View view) {
		Log.d(Util.TAG, "StartApp onClick");
		recordClick();
	}
}
