/*
 * Shows one InMobi banner inside an AdLibView. handle() checks the extras switch, initialises the
 * SDK with the network key, copies targeting from extras, then builds a banner whose listener does
 * the rest. On a successful load it sizes the view from getOptimalSlotSize and hands it to
 * loadViewIntoLayout, on interaction it records a click, and failures are only logged. Auto
 * refresh is turned off, so each handle() call makes a single request.
 */
package com.solrelix.adlib.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibView;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiAdapter extends AdLibAdapter {

	/**
	 * Set on each handle() call; the load listener adds this field to the layout, not its
	 * inMobiBanner argument.
	 */
	InMobiBanner imbanner;
	public InMobiAdapter(AdLibView layout, AdNetworkObject adNetwork) {
		super(layout, adNetwork);
	}

	@Override
	public void handle() {
		if (isActive() == false)
			return;

		// The view is held weakly and may already be gone; then nothing is initialised or
		// requested.
		final AdLibView layout = layoutRef.get();
		
		if (layout == null) {
			return;
		}
		
		InMobiSdk.init(layout.getContext(), mAdNetwork.getKey());
		InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
        setup();
        
        // The same key is parsed as a long here, so it must be all digits or Long.parseLong throws
        // NumberFormatException before any load starts.
        imbanner = new InMobiBanner(layout.getContext(), Long.parseLong(mAdNetwork.getKey()));
        imbanner.setListener(new InMobiBanner.BannerAdListener() {

			@Override
			public void onAdLoadSucceeded(final InMobiBanner inMobiBanner) {
				Log.d(Util.TAG, "InMobi Banner Loaded");
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				// The slot size is in dp and the layout takes pixels.
				final int[] size = getOptimalSlotSize(layout.getActivity());
				final float density = layout.getResources().getDisplayMetrics().density;
				// Example: a {468, 60} slot at density 2.0 gives 936 by 120 pixels; the cast drops
				// any fraction.
				params.width = (int) (size[0] * density);
				params.height = (int) (size[1] * density);
				
				loadViewIntoLayout(imbanner, params);				
			}

			@Override
			public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus errorCode) {
				// Only logged; no view is added, so the layout is left as it was.
				Log.d(Util.TAG, "InMobi failed to load errorCode=" + errorCode.toString());
			}

			@Override
			public void onAdDisplayed(InMobiBanner banner) {
			}

			@Override
			public void onAdDismissed(InMobiBanner banner) {
			}

			@Override
			public void onAdInteraction(InMobiBanner banner, Map<Object, Object> params) {
				Log.d(Util.TAG, "InMobi Banner clicked");
				recordClick();
			}

			@Override
			public void onUserLeftApplication(InMobiBanner banner) {
			}

			@Override
			public void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards) {
			}
        });
        
        imbanner.setEnableAutoRefresh(false);
        imbanner.load();
	}
	
	/**
	 * Copies optional targeting from extras. "age" and "income" are passed on only when they are
	 * digits. Any gender starting with "f" or "F" is female; every other value is male.
	 */
	private void setup() {
		final Bundle extras = mAdNetwork.getExtras();
		
		// The empty default makes a missing age fail the match, and matches needs the whole value
		// to be one or more digits, so values such as "25 " or "-1" are skipped.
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
	

	// Picks the largest standard banner size that fits on the screen
	public static int[] getOptimalSlotSize(Activity activity) {
		Display display = ((WindowManager) activity
			.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		double density = outMetrics.density;
		double screenWidth = outMetrics.widthPixels;
		double screenHeight = outMetrics.heightPixels;

		// Tried widest first, and the first size whose scaled width and height both fit wins.
		// Example: 1080 by 1920 pixels at density 2.0 rejects 728 (1456 px) and returns {468, 60}
		// (936 by 120 px).
		int[][] sizes = new int[][] { { 728, 90 }, { 468, 60 }, { 320, 50 } };
		for (int i = 0; i < sizes.length; i++) {
			if ((sizes[i][0] * density <= screenWidth)
					&& (sizes[i][1] * density <= screenHeight)) {
				return sizes[i];
			}
		}
		// When nothing fits, {320, 50} is returned anyway, even if it is wider than the screen.
		return sizes[sizes.length - 1];
	}
	
	@Override
	protected boolean isActive() {
 		// Enabled unless "InMobi|active" is present with a value other than exactly "true"; a
 		// missing key counts as enabled, while "false" or "TRUE" disable it.
 		return (mAdNetwork.getExtras().getString("InMobi|active", String.valueOf(true)).equals(String.valueOf(true)));
	}

	@Override
	public void stop() {
	}
	
}
