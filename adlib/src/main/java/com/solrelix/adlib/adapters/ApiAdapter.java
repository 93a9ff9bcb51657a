/*
 * Fetches a banner ad from the AdLib server and places it as an image in the AdLib view. handle()
 * creates an OkHttp client and starts LoadAdTask, which reads the advertising id in the
 * background. It then adds the id, the tracking flag and the ad unit to the network extras and
 * requests the URL that ServerInfo.getAdUrl builds with type "b". configure() parses the reply
 * and, on the UI thread, builds a clickable ImageView sized from the ad's dp dimensions and loads
 * the image with Picasso. If the view is not accepted and the reply is marked force, the JSON goes
 * to AdLibManager.forceNext; a beacon URL is requested only after the view is placed.
 */
package com.solrelix.adlib.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
     * Replaced on each configure() run, so only the latest image view is held.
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

        final AdLibView layout = layoutRef.get();
        if (layout == null) {
            return;
        }
        // Created before the task starts, and both the ad request and checkBeacon use it.
        mClient = new OkHttpClient();
        new LoadAdTask().execute();
    }


    /**
     * Synchronized, so overlapping replies are parsed one at a time, though the UI work each one
     * posts runs later on the main thread. Every key read with get* is required: a missing
     * "force", "network", "ad", "height", "width", "adUrl", "clickUrl" or "extra" throws
     * JSONException, which is printed, and the reply is dropped without any listener call.
     */
    public synchronized void configure(final String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            final boolean force = json.getBoolean("force");
            final String network = json.getString("network");
            // The name changes as soon as the reply parses this far, even if no ad is shown
            // afterwards.
            mAdNetwork.setName(network);
            JSONObject ad = json.getJSONObject("ad");
            final int height = ad.getInt("height");
            final int width = ad.getInt("width");
            final String adUrl = ad.getString("adUrl");
            final String clickUrl = ad.getString("clickUrl");
            final JSONObject extra = ad.getJSONObject("extra");
            // The image URL and the click URL must both be non-empty; otherwise nothing happens.
            if (!TextUtils.isEmpty(adUrl) && !TextUtils.isEmpty(clickUrl)) {
                layoutRef.get().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mImageView = new ImageView(layoutRef.get().getContext());
                        mImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(Util.TAG, "API ad Clicked!");
                                recordClick();
                                // Opens the click URL in whatever app handles a browsable VIEW
                                // intent.
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setData(Uri.parse(clickUrl));
                                layoutRef.get().getActivity().startActivity(intent);
                            }
                        });
                        DisplayMetrics dm = new DisplayMetrics();
                        layoutRef.get().getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // The server sends the size in dp, and it is scaled by density; for
                        // example 320 x 50 at density 2.0 gives 640 x 100 px, and the cast drops
                        // any fraction.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * dm.density), (int) (height * dm.density));
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        // Picasso and the beacon run only when the base adapter accepts the view;
                        // a refused view with force true passes the original JSON on through
                        // AdLibManager.
                        if (loadViewIntoLayout(mImageView, params)) {
                            Picasso.with(layoutRef.get().getActivity()).load(adUrl).fit().centerInside().into(mImageView);
                            if (extra != null) {
                                checkBeacon(extra);
                            }
                        } else if (force) {
                            AdLibManager.getInstance().forceNext(jsonString);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one GET to extra.beacon.url when both keys exist, with the response going to the
     * shared Util.BEACON_CALLBACK; if either key is missing, no request is made.
     */
    private void checkBeacon(JSONObject extra) {
        try {
            if (extra.has("beacon")) {
                JSONObject beacon = extra.getJSONObject("beacon");
                if (beacon.has("url")) {
                    String beaconUrl = beacon.getString("url");
                    Request req = new Request.Builder()
                            .url(beaconUrl)
                            .build();
                    mClient.newCall(req).enqueue(Util.BEACON_CALLBACK);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isActive() {
        // Active unless "AdLib|active" is present with a value other than "true".
        return mAdNetwork.getExtras().getString("AdLib|active", String.valueOf(true)).equals(String.valueOf(true));
    }

    @Override
    public void stop() {

    }

    /**
     * Blocks on the Play services lookup, so it must run off the main thread; any exception gives
     * null.
     */
    public AdvertisingIdClient.Info getIdThread(Context context) {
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
            // A null id is logged and the request still goes out, only without the advertising_id
            // and do_not_track extras.
            if (adInfo == null) {
                Log.e(Util.TAG, "AdLib could not retrieve advertising ID");
            }
            String deviceId = Util.getDeviceId(layoutRef.get().getActivity());
            if (adInfo != null) {
                mAdNetwork.getExtras().putString("advertising_id", adInfo.getId());
                mAdNetwork.getExtras().putString("do_not_track", Boolean.toString(adInfo.isLimitAdTrackingEnabled()));
            }
            mAdNetwork.getExtras().putString("ad_unit_id", layoutRef.get().getAdUnit());
            // The extras bundle, which now holds the id, the tracking flag and the ad unit,
            // supplies the query data for the ad URL.
            String url = ServerInfo.getAdUrl("b", AdLibManager.getInstance().getAppId(),
                    deviceId, mAdNetwork.getExtras());

            Request request = new Request.Builder().url(url).build();
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // A failed request is only logged by its URL; no listener is told.
                    Log.e(Util.TAG, request.urlString());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Runs on OkHttp's callback thread, which is why configure() posts its view
                    // work to the UI thread; an empty body is skipped silently.
                    String jsonString = response.body().string();
                    if (!TextUtils.isEmpty(jsonString)) {
                        Log.d(Util.TAG, jsonString);
                        configure(jsonString);
                    }
                }
            });
        }
    }
}
