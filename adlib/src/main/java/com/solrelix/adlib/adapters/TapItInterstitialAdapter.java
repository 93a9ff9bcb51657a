/*
 * Loads and shows a TapIt interstitial for an AdLibInterstitialView. handle() checks the extras
 * switch and asks the shared TapItAdvertising instance for an interstitial for the zone given by
 * the network key. It then attaches a listener that maps load, close and failure onto the base
 * class triggers. Leaving the app through the ad is what counts as a click here.
 */
package com.solrelix.adlib.adapters;

import android.util.Log;

import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibInterstitialView;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItInterstitialAd;

public class TapItInterstitialAdapter extends AdLibInterstitialAdapter {

	private TapItInterstitialAd mInterstitialAd;
	
	public TapItInterstitialAdapter(AdLibInterstitialView layout, AdNetworkObject adNetwork) {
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
		
		// Replaced on each handle() call; show() uses the most recent one.
		mInterstitialAd = TapItAdvertising.get().getInterstitialAdForZone(layout.getContext(), mAdNetwork.getKey());
		mInterstitialAd.setListener(new MyAdListener());
	}
	
	
	/**
	 * An inner class, so its callbacks can reach the adapter's trigger and click methods.
	 */
	private class MyAdListener implements TapItInterstitialAd.TapItInterstitialAdListener {
		
		@Override
		public void interstitialDidLoad(TapItInterstitialAd interstitial) {
			triggerOnLoad();
			Log.d(Util.TAG, "TapIt Interstitial Did Load");
		}

		@Override
		public void interstitialDidClose(TapItInterstitialAd interstitial) {
			triggerOnDismiss();
			Log.d(Util.TAG, "TapIt Interstitial Did Close");			
		}
		
		@Override
		public void interstitialDidFail(TapItInterstitialAd interstitial, String errorMessage) {
			triggerOnError();
			Log.d(Util.TAG, "TapIt Interstitial Did Fail: " + errorMessage);
		}
		
		@Override
		public void interstitialActionWillLeaveApplication(TapItInterstitialAd interstitial) {
			Log.d(Util.TAG, "TapIt Interstitial Will Leave App");
			recordClick();
		}
	}
	
	@Override
	protected boolean isActive() {
 		// Disabled only when "TapIt|active" is present and not exactly "true".
 		return (mAdNetwork.getExtras().getString("TapIt|active", String.valueOf(true)).equals(String.valueOf(true)));
	}

	@Override
	public void stop() {
	}

	@Override
	public void show() {
		mInterstitialAd.show();
		// The show trigger fires right after show() is requested, since MyAdListener handles no
		// display event.
		triggerOnShow();
	}
}
