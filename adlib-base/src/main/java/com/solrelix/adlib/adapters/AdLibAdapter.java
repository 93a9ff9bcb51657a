/*
 * Base class for banner ad adapters. The static handle() maps the network's enum value to an
 * adapter class, checks that the network's SDK class can be loaded, builds the adapter by
 * reflection through its (AdLibView, AdNetworkObject) constructor and starts it. Each subclass
 * loads its ad asynchronously and passes the finished view to loadViewIntoLayout(). That method
 * adds the view to the AdLibView and, 4 seconds later, posts an impression report; recordClick()
 * posts a click report. Both reports are form POSTs sent asynchronously on the shared
 * OkHttpClient, and their results are only logged.
 */
package com.solrelix.adlib.adapters;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.AdLibManager;
import com.solrelix.adlib.utils.AdLibPrefs;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class AdLibAdapter {

	/**
	 * Network configuration for this adapter; its name is sent as the "network" field in every
	 * report, and ApiAdapter overwrites that name from the server response.
	 */
	protected AdNetworkObject mAdNetwork;
	/**
	 * Held weakly so the adapter does not keep the view alive; get() returns null once the view
	 * has been collected, which subclass handle() methods check for.
	 */
	protected final WeakReference<AdLibView> layoutRef;
	/**
	 * Carries both report calls; ApiAdapter replaces it in handle() and also uses it for its own
	 * ad and beacon requests.
	 */
	protected OkHttpClient mClient;

	public AdLibAdapter(AdLibView layout, AdNetworkObject adNetwork) {
		this.layoutRef = new WeakReference<AdLibView>(layout);
		this.mAdNetwork = adNetwork;
		this.mClient = new OkHttpClient();
	}

	/**
	 * Every supported branch first probes a class from the network's SDK, so an adapter is only
	 * built when that SDK is on the classpath.
	 */
	private static AdLibAdapter getAdapter(AdLibView layout,
	                                       AdNetworkObject adNetwork) {

		try {
			switch (adNetwork.getAdNetwork()) {
				case IN_MOBI:
					// Class.forName throws ClassNotFoundException when the SDK class is absent,
					// and that exception is caught below; every branch relies on this.
					if (Class.forName("com.inmobi.monetization.IMBanner") != null) {
						return getNetworkAdapter(
								"com.solrelix.adlib.adapters.InMobiAdapter", layout,
								adNetwork);
					} else {
						return unknownAdNetwork(layout, adNetwork);
					}
				case AD_MOB:
					if (Class.forName("com.google.android.gms.ads.AdView") != null) {
						return getNetworkAdapter(
								"com.solrelix.adlib.adapters.AdMobAdapter", layout,
								adNetwork);
					} else {
						return unknownAdNetwork(layout, adNetwork);
					}

				case API:
					// The API network probes the adapter class itself, because it depends on no
					// third-party SDK.
					if (Class.forName("com.solrelix.adlib.adapters.ApiAdapter") != null) {
						return getNetworkAdapter(
								"com.solrelix.adlib.adapters.ApiAdapter", layout,
								adNetwork);
					} else {
						return unknownAdNetwork(layout, adNetwork);
					}

				case CONVERSANT:
					if (Class.forName("com.greystripe.sdk.GSMobileBannerAdView") != null) {
						return getNetworkAdapter(
								"com.solrelix.adlib.adapters.ConversantAdapter",
								layout, adNetwork);
					} else {
						return unknownAdNetwork(layout, adNetwork);
					}

				case APPLOVIN:
					if (Class.forName("com.applovin.adview.AppLovinAdView") != null) {
						return getNetworkAdapter(
								"com.solrelix.adlib.adapters.AppLovinAdapter",
								layout, adNetwork);
					} else {
						return unknownAdNetwork(layout, adNetwork);
					}

				case TAP_IT:
					if (Class.forName("com.tapit.advertising.TapItBannerAdView") != null) {
						return getNetworkAdapter(
								"com.solrelix.adlib.adapters.TapItAdapter", layout,
								adNetwork);
					} else {
						return unknownAdNetwork(layout, adNetwork);
					}

				case START_APP:
					if (Class.forName("com.startapp.android.publish.banner.Banner") != null) {
						return getNetworkAdapter(
								"com.solrelix.adlib.adapters.StartAppAdapter",
								layout, adNetwork);
					} else {
						return unknownAdNetwork(layout, adNetwork);
					}

				// Enum values that have no adapter end up here.
				default:
					return unknownAdNetwork(layout, adNetwork);
			}
		} catch (ClassNotFoundException e) {
			return unknownAdNetwork(layout, adNetwork);
		} catch (VerifyError e) {
			Log.e(Util.TAG, "Caught VerifyError", e);
			return unknownAdNetwork(layout, adNetwork);
		}
	}

	/**
	 * Creates a conventional adapter.
	 */
	private static AdLibAdapter getNetworkAdapter(
			String networkAdapter, AdLibView layout, AdNetworkObject network) {
		// Stays null on any reflection failure, including an exception thrown inside the adapter's
		// constructor. getConstructor only finds a public (AdLibView, AdNetworkObject)
		// constructor, so each adapter must declare one.
		AdLibAdapter adapter = null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends AdLibAdapter> adapterClass = (Class<? extends AdLibAdapter>) Class
					.forName(networkAdapter);
			Constructor<? extends AdLibAdapter> constructor = adapterClass
					.getConstructor(AdLibView.class, AdNetworkObject.class);
			adapter = constructor.newInstance(layout, network);
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		}
		return adapter;
	}

	/**
	 * Always returns null after logging, so callers can return its result directly.
	 */
	private static AdLibAdapter unknownAdNetwork(RelativeLayout layout,
	                                             AdNetworkObject adNetwork) {
		Log.e(Util.TAG, "Unsupported network: " + adNetwork.getAdNetwork());
		return null;
	}

	/**
	 * Either returns an adapter whose handle() has already run or throws; it never returns null.
	 */
	public static AdLibAdapter handle(AdLibView layout, AdNetworkObject network) throws Throwable {
		AdLibAdapter adapter = getAdapter(layout, network);
		if (adapter != null) {
			Log.d(Util.TAG, "Valid adapter " + network.getAdNetwork().toString() + ", calling handle()");
			adapter.handle();
			return adapter;
		} else {
			throw (new Exception("Invalid adapter"));
		}
	}

	/**
	 * Implementations start an asynchronous ad load and return; the load result comes back through
	 * the network's callbacks.
	 */
	public abstract void handle();

	/**
	 * Returns the AdNetworkObject associated with this adapter.
	 */
	public AdNetworkObject getAdNetwork() {
		return mAdNetwork;
	}

	/**
	 * The listener's onClick() is notified before the report is built; campaign_id is only sent
	 * while AdLibManager has a current campaign.
	 */
	protected void recordClick() {
		AdLibView layout = layoutRef.get();
		if (layout.getListener() != null) {
			layout.getListener().onClick();
		}
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("device_id", Util.getDeviceId(layoutRef.get().getActivity()))
				.add("network", mAdNetwork.getName())
				.add("ad_type", "banner")
				.add("app_id", AdLibManager.getInstance().getAppId())
				.add("ad_unit_id", layout.getAdUnit());
		if (AdLibManager.getInstance().getCurrentCampaign() != null) {
			builder.add("campaign_id", String.valueOf(AdLibManager.getInstance().getCurrentCampaign().getId()));
		}
		RequestBody formBody = builder.build();

		Request request = new Request.Builder()
				.url("https://tracker.example/v1/register_click")
				.post(formBody)
				.build();
		// Sent asynchronously and never retried; both callbacks only log.
		mClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e(Util.TAG, "Failed to register click");
			}

			@Override
			public void onResponse(Response response) throws IOException {
				Log.d(Util.TAG, "Click registered");
			}
		});
	}

	/**
	 * impression is true when the view was visible at the delayed check, and time is the number of
	 * milliseconds from the last ad request until the view was added. The listener's onLoad()
	 * fires here, which means 4 seconds after the view was added.
	 */
	protected void recordImpression(final boolean impression, final long time) {
		final AdLibView adLibView = layoutRef.get();
		if (adLibView.getListener() != null) {
			adLibView.getListener().onLoad();
		}
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("app", Util.getAppName(adLibView.getActivity()))
			.add("impression", Boolean.toString(impression))
			.add("network", mAdNetwork.getName())
			.add("ad_type", "banner")
			.add("app_id", AdLibManager.getInstance().getAppId())
			.add("unit_id", adLibView.getAdUnit())
			.add("device_id", Util.getDeviceId(adLibView.getActivity()))
			.add("device_model", android.os.Build.MODEL)
			.add("device_os", "Android " + android.os.Build.VERSION.RELEASE)
			.add("ad_size", adLibView.getWidth() + "x" + adLibView.getHeight())
			.add("ad_time", Long.toString(time));
		Bundle extras = AdLibManager.getInstance().getExtras();
		// Only the "lat" key is tested; "lon" is read on the assumption that it is set together
		// with it.
		if (extras.containsKey("lat")) {
			builder.add("lat", extras.getString("lat"));
			builder.add("lon", extras.getString("lon"));
		}
		// For the API adapter, the network name comes from the server, and the names "Default" and
		// "Failed" are flagged as extra form fields.
		if (this instanceof ApiAdapter) {
			if (mAdNetwork.getName().equalsIgnoreCase("Default")) {
				builder.add("default", Boolean.toString(true));
			} else if (mAdNetwork.getName().equalsIgnoreCase("Failed")) {
				builder.add("failed", Boolean.toString(true));
			}
		}
		RequestBody formBody = builder.build();

		Request request = new Request.Builder()
				.url("https://tracker.example/v1/register")
				.post(formBody)
				.build();

		mClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				Log.e(Util.TAG, "Failed to register impression");
			}

			@Override
			public void onResponse(Response response) throws IOException {
				Log.d(Util.TAG, "Impression registered: " + mAdNetwork.getName());
			}
		});
	}

	/**
	 * addAdLibView() decides whether this adapter's view is accepted. If it is refused, stop()
	 * lets the network release its view, and the false result tells the caller to skip rendering.
	 */
	protected synchronized boolean loadViewIntoLayout(final View view, ViewGroup.LayoutParams params) {
		final AdLibView adLibView = layoutRef.get();
		boolean added = adLibView.addAdLibView(view, params, this);
		if (added) {
			// Measured when the view is added, not when the report is sent. For example, a request
			// at 10,000 ms elapsed and an add at 12,500 ms sends 2500.
			final long time = SystemClock.elapsedRealtime() - AdLibPrefs.getLastAdRequestTime(adLibView.getActivity());
			// The no-argument Handler binds to the calling thread's Looper, so this method must
			// run on a thread that has one, such as the UI thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Visibility is checked only after the 4000 ms delay, so a view hidden during
					// that time is reported as not visible.
					if (adLibView.isVisibleToUser()) {
						recordImpression(true, time);
					} else {
						recordImpression(false, time);
					}
				}
			}, 4000);
		} else {
			stop();
		}
		return added;
	}

	/**
	 * Subclasses override this to read a "<network>|active" flag from the network extras; handle()
	 * does nothing when it returns false.
	 */
	protected boolean isActive() {
		return true;
	}

	/**
	 * Called by loadViewIntoLayout() when the layout refuses the view; implementations free any
	 * SDK view they created.
	 */
	public abstract void stop();
}
