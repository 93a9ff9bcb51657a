package com.solrelix.adlib.adapters;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibView;

/**
 * Requests a standard AdMob banner and adds the view to the layout only once onAdLoaded fires.
 */
public class AdMobAdapter extends AdLibAdapter {

	private com.google.android.gms.ads.AdView adView;

	public AdMobAdapter(AdLibView layout, AdNetworkObject adNetwork) {
		super(layout, adNetwork);
	}

	@Override
	public void handle() {
		if (!isActive()) {
			return;
		}
		AdLibView layout = layoutRef.get();
		if (layout == null) {
			return;
		}
		// Built against the layout's context; the view is not yet attached, which happens in
		// onAdLoaded.
		adView = new com.google.android.gms.ads.AdView(layout.getContext());
		adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		adView.setAdUnitId(mAdNetwork.getKey());
		adView.setAdListener(new MyAdListener(layout.getContext()));
		com.google.android.gms.ads.AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	private class MyAdListener extends AdListener {

		public MyAdListener(Context context) {}

	    /**
	     * Called when an ad is clicked and opens an overlay; counted as a click.
	     */
	    @Override
	    public void onAdOpened() {
		    super.onAdOpened();
		    Log.d(Util.TAG, "AdMob clicked");
		    recordClick();
	    }

	    /**
	     * Called when an ad is loaded to indicate it's cool to add to the view
	     * container.
	     */
	    @Override
	    public void onAdLoaded() {
	        super.onAdLoaded();
		    Log.d(Util.TAG, "AdMob Loaded");

		    RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(
				    RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);

		    // If the layout refuses, loadViewIntoLayout calls stop(), which destroys adView.
		    loadViewIntoLayout(adView, adLayout);
	    }

	    @Override
	    public void onAdFailedToLoad(int errorCode) {
		    Log.d(Util.TAG, "AdMob failed to load");
	    }
	}

	@Override
	protected boolean isActive() {
		// Active unless "AdMob|active" is set to something other than exactly "true"; a missing
		// key counts as active.
		return mAdNetwork.getExtras().getString("AdMob|active", String.valueOf(true)).equals(String.valueOf(true));
	}

	@Override
	public void stop() {
		// adView stays null until handle() gets past its active and layout checks.
		if (adView != null) {
			adView.destroy();
		}
	}
}
