/*
 * Loads one InMobi interstitial for an AdLibInterstitialView and shows it on request. handle()
 * checks the extras switch, initialises the SDK, copies targeting from extras, then creates and
 * loads the ad. Its listener maps each SDK event onto the base class triggers for load, error,
 * show and dismiss, and records clicks. show() is meant to follow a reported load and displays the
 * ad only when the SDK says it is ready.
 */
package com.solrelix.adlib.adapters;

import android.os.Bundle;
import android.util.Log;

import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibInterstitialView;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiInterstitialAdapter extends AdLibInterstitialAdapter {

	InMobiInterstitial imInterstitial;
	
	public InMobiInterstitialAdapter(AdLibInterstitialView layout, AdNetworkObject adNetwork) {
		super(layout, adNetwork);
	}

	@Override
	public void handle() {
		if (isActive() == false)
			return;
		
		final AdLibInterstitialView layout = layoutRef.get();
		
		if (layout == null)
			return;
		
		InMobiSdk.init(layout.getContext(), mAdNetwork.getKey());
		InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
		setup();
		
		final InMobiInterstitial.InterstitialAdListener listener = new InMobiInterstitial.InterstitialAdListener() {

			@Override
			public void onAdLoadSucceeded(InMobiInterstitial ad) {
				// Reassigns the field to the instance the SDK passes in, which is the one show()
				// then uses.
				imInterstitial = ad;
				triggerOnLoad();
				Log.d(Util.TAG, "InMobi Interstitial Loaded");
			}

			@Override
			public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus requestStatus) {
				triggerOnError();
				Log.d(Util.TAG, "InMobi failed to load Interstitial : " + requestStatus.getMessage());
			}

			@Override
			public void onAdDisplayed(InMobiInterstitial ad) {
				triggerOnShow();
			}

			@Override
			public void onAdDismissed(InMobiInterstitial ad) {
				triggerOnDismiss();
			}

			@Override
			public void onAdInteraction(InMobiInterstitial ad,Map<Object, Object> params) {
				Log.d(Util.TAG, "InMobi interstitial clicked");
				recordClick();
			}

			@Override
			public void onAdRewardActionCompleted(InMobiInterstitial ad, Map<Object, Object> rewards) {
			}

			@Override
			public void onUserLeftApplication(InMobiInterstitial ad) {
			}

		};
		
        // The key is parsed as a long, so a non-numeric key throws NumberFormatException and no
        // load is made.
        imInterstitial = new InMobiInterstitial(layout.getContext(), Long.parseLong(mAdNetwork.getKey()), listener);

		imInterstitial.load();
		
		
	}
	
	/**
	 * Follows the same targeting rules as the banner adapter: age and income pass only when all
	 * digits, a gender starting with "f" in any case is female and any other is male, and zip is
	 * passed unchanged.
	 */
	private void setup() {
		final Bundle extras = mAdNetwork.getExtras();
		
		if (extras.getString("age", "").matches("\\d+")) {
			InMobiSdk.setAge(Integer.valueOf(extras.getString("age")));
		}
		
		if (extras.containsKey("gender")) {
			final String gender = extras.getString("gender");
			if (gender.toLowerCase().startsWith("f")) {
				InMobiSdk.setGender(InMobiSdk.Gender.FEMALE);
			}
			else {
				InMobiSdk.setGender(InMobiSdk.Gender.MALE);
			}
		}

		if (extras.containsKey("income") && extras.getString("income", "7777").matches("\\d+")) {
			InMobiSdk.setIncome(Integer.valueOf(extras.getString("income", "7777")));
		}

		if (extras.containsKey("zip")) {
			InMobiSdk.setPostalCode(extras.getString("zip"));
		}
	}
	
	@Override
	protected boolean isActive() {
 		// Disabled only when "InMobi|active" is present and not exactly "true".
 		return (mAdNetwork.getExtras().getString("InMobi|active", String.valueOf(true)).equals(String.valueOf(true)));
	}

	@Override
	public void stop() {
	}

	@Override
	public void show() {
		// If the ad is not ready yet, the call does nothing and no trigger fires.
		if (imInterstitial.isReady()) {
			imInterstitial.show();
		}
	}

}
