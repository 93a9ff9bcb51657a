/*
 * Loads and shows a StartApp interstitial for an AdLibInterstitialView. handle() checks the extras
 * switch, initialises the SDK with both keys and starts a load with the adapter as event listener.
 * show() passes the adapter again, this time as display listener. The two listener interfaces map
 * SDK events onto the base class triggers, so both a failed load and an ad that could not be
 * displayed report an error.
 */
package com.solrelix.adlib.adapters;

import android.util.Log;

import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibInterstitialView;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class StartAppInterstitialAdapter extends AdLibInterstitialAdapter implements AdDisplayListener, AdEventListener {
	private StartAppAd interstitialAd;
	
	public StartAppInterstitialAdapter(AdLibInterstitialView layout, AdNetworkObject adNetwork) {
		super(layout, adNetwork);
	}

	@Override
	public void handle() {
		if (isActive() == false)
			return;
		
		final AdLibInterstitialView layout = layoutRef.get();
		
		if (layout == null) {
			return;
		}
		
		StartAppSDK.init(layout.getActivity(), mAdNetwork.getKey(),
				mAdNetwork.getKey2(), false);
		// Each handle() call replaces the ad object, so show() works on the most recent load.
		interstitialAd = new StartAppAd(layout.getContext());
		interstitialAd.loadAd(this);
	}
	
	@Override
	protected boolean isActive() {
		return (mAdNetwork.getExtras().getString("StartApp|active", String.valueOf(true)).equals(String.valueOf(true)));
	}

	@Override
	public void stop() {
	}
	
	@Override
	public void show() {
		// Relies on handle() having created the ad; the outcome comes back through adDisplayed,
		// adHidden or adNotDisplayed.
		interstitialAd.showAd(this);
	}
	
	@Override
	public void onReceiveAd(Ad ad) {
		triggerOnLoad();
		Log.d(Util.TAG, "StartApp Intersitial onReceiveAd");
	}

	@Override
	public void onFailedToReceiveAd(Ad ad) {
		triggerOnError();
		Log.d(Util.TAG, "StartApp Interstitial onFailedToReceiveAd");
	}

	@Override
	public void adHidden(Ad ad) {
		triggerOnDismiss();
		Log.d(Util.TAG, "StartApp Intersitial hidden");
	}

	@Override
	public void adDisplayed(Ad ad) {
		triggerOnShow();		
		Log.d(Util.TAG, "StartApp Intersitial shown");
	}

	@Override
	public void adClicked(Ad ad) {
		Log.d(Util.TAG, "StartApp Intersitial onClick");
		recordClick();
	}

	@Override
	public void adNotDisplayed(Ad ad) {
		triggerOnError();
		Log.d(Util.TAG, "StartApp Intersitial not shown");
		
	}

}
