/*
 * Serves ads from the library's own ad server. handle() fetches the advertising ID on an
 * AsyncTask, then requests a URL built by ServerInfo from the app ID, the device ID and the
 * network extras. The JSON response goes to configure(), which renames the network, builds an
 * ImageView sized in dp on the UI thread, adds it through loadViewIntoLayout(), loads the image
 * with Picasso and fires an optional beacon. Tapping the image records a click and opens the click
 * URL. If the layout refuses the view and the response is marked force, the raw JSON is handed to
 * AdLibManager.forceNext().
 */
package com.solrelix.adlib.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.AdLibManager;
import com.solrelix.adlib.utils.ServerInfo;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiAdapter extends AdLibAdapter {

	/**
	 * Created in configure() on the UI thread and used as the ad view handed to the layout.
	 */
	private ImageView mImageView;

	public ApiAdapter(AdLibView layout, AdNetworkObject adNetwork) {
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
		// Replaces the base constructor's client; both the reports and this adapter's requests use
		// the new one.
		mClient = new OkHttpClient();
		// The advertising ID lookup runs in doInBackground, because AdvertisingIdClient must not
		// be called on the main thread.
		new LoadAdTask().execute();
	}

	/**
	 * Expects force, network and an ad object with height, width, adUrl, clickUrl and extra. A
	 * missing key throws JSONException, which is printed and nothing is shown. Because setName
	 * runs before the ad object is read, a partial response can still rename the network.
	 */
	public synchronized void configure(final String jsonString) {
		try {

			JSONObject adJSONObj = new JSONObject(jsonString);

			final boolean force = adJSONObj.getBoolean("force");
			final String network = adJSONObj.getString("network");
			mAdNetwork.setName(network);
			JSONObject adInfoObj = adJSONObj.getJSONObject("ad");
			final int height = adInfoObj.getInt("height");
			final int width = adInfoObj.getInt("width");
			final String adUrl = adInfoObj.getString("adUrl");
			final String clickUrl = adInfoObj.getString("clickUrl");

			final JSONObject extra = adInfoObj.getJSONObject("extra");

			// Returns after the rename has already happened, so an empty URL leaves the new
			// network name in place without showing an ad.
			if (TextUtils.isEmpty(adUrl) || TextUtils.isEmpty(clickUrl)) {
				return;
			}

			// configure() is reached from an OkHttp callback thread, so all view work is moved
			// onto the UI thread.
			layoutRef.get().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mImageView = new ImageView(layoutRef.get().getContext());
					mImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Log.d(Util.TAG, "API ad Clicked!");
							recordClick();
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(Uri.parse(clickUrl));
							layoutRef.get().getActivity().startActivity(intent);
						}

					});

					android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
					layoutRef.get().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Converts dp to pixels. For example, 320x50 at density 2.0 gives 640x100 px.
					RelativeLayout.LayoutParams adLayout = new RelativeLayout.LayoutParams(
							(int)(width * metrics.density),(int)(height * metrics.density));
					adLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

					// The image is only fetched, and the beacon only fired, once the layout has
					// accepted the view.
					if (loadViewIntoLayout(mImageView, adLayout)) {
						Picasso.with(layoutRef.get().getActivity())
								.load(adUrl)
								.fit()
								.centerInside()
								.into(mImageView);

						if (extra != null) {
							checkBeacon(extra);
						}

					} else {
						if (force) {
							// The unchanged response is kept so that AdLibManager can show this ad
							// next.
							AdLibManager.getInstance().forceNext(jsonString);
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a plain GET to extra.beacon.url when it exists; the response is handled by
	 * Util.BEACON_CALLBACK.
	 */
	private void checkBeacon(JSONObject extra) {
		try {
			if (extra.has("beacon")) {
				JSONObject beacon = extra.getJSONObject("beacon");
				String url;
				if (beacon.has("url")) {
					url = beacon.getString("url");
					Request request = new Request.Builder()
							.url(url)
							.build();
					mClient.newCall(request).enqueue(Util.BEACON_CALLBACK);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isActive() {
		// If the "AdLib|active" extra is absent, it defaults to "true".
		return mAdNetwork.getExtras().getString("AdLib|active", String.valueOf(true)).equals(String.valueOf(true));
	}

	@Override
	public void stop() {}

	/**
	 * Any failure yields null; the ad request then goes out without the advertising ID fields.
	 */
	public AdvertisingIdClient.Info getIdThread(Context context){
		try {
			return AdvertisingIdClient.getAdvertisingIdInfo(context);
		} catch (Exception e) {
			return null;
		}
	}

	private class LoadAdTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {
		@Override
		protected AdvertisingIdClient.Info doInBackground(Void... voids) {
			return getIdThread(layoutRef.get().getActivity());
		}
		@Override
		protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
			super.onPostExecute(adInfo);
			if(adInfo==null){
				Log.e(Util.TAG, "AdLib could not retrieve advertising ID");
			}
			// onPostExecute runs on the main thread. The ID and tracking flag are only added when
			// available, while ad_unit_id is always added; all three are written into the
			// network's own extras bundle.
			String deviceId = Util.getDeviceId(layoutRef.get().getActivity());
			if (adInfo != null) {
				mAdNetwork.getExtras().putString("advertising_id", adInfo.getId());
				mAdNetwork.getExtras().putString("do_not_track", Boolean.toString(adInfo.isLimitAdTrackingEnabled()));
			}
			mAdNetwork.getExtras().putString("ad_unit_id", layoutRef.get().getAdUnit());
			String adUrl = ServerInfo.getAdUrl("banner", AdLibManager.getInstance().getAppId(), deviceId, mAdNetwork.getExtras());
			Request request = new Request.Builder()
					.url(adUrl)
					.build();
			mClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					Log.e(Util.TAG, request.urlString());
				}

				@Override
				public void onResponse(Response response) throws IOException {
					// The body is read on the OkHttp thread; an empty body is ignored, and a
					// request failure only logs the URL.
					String result = response.body().string();
					if (!TextUtils.isEmpty(result)) {
						Log.d(Util.TAG, result);
						configure(result);
					}
				}
			});
		}

	}
}
