/*
 * Fetches a full-screen interstitial from the AdLib server and shows it over the activity when
 * asked. handle() creates the OkHttp client and starts LoadAdTask, which reads the advertising id
 * in the background, adds it with the tracking flag and the ad unit to the network extras, and
 * requests the URL built with type "i". configure() parses the reply and, on the UI thread, adds a
 * screen-sized hidden ImageView, sets didLoad and fires triggerOnLoad. show() checks didLoad and
 * then reveals the image with a dismiss button; dismissView() removes both and fires
 * triggerOnDismiss. A failed request, an empty body, unparsable JSON or an empty image URL each
 * reach the listeners through triggerOnError.
 */
package com.solrelix.adlib.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.AdLibManager;
import com.solrelix.adlib.utils.ServerInfo;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibInterstitialView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen interstitial for ads served by the AdLib server. The image view is added, hidden, as
 * soon as the response arrives, and show() reveals it and adds the dismiss button.
 */
public class ApiInterstitialAdapter extends AdLibInterstitialAdapter {

    private ImageView mImageView;
    /**
     * Created in show() and removed again by dismissView().
     */
    private Button mDismissBtn;

    /**
     * configure() writes it on the caller thread, its posted runnable writes it on the UI thread,
     * and show() reads it; it is true only once the image view has been added.
     */
    private boolean didLoad = false;

    public ApiInterstitialAdapter(AdLibInterstitialView layout, AdNetworkObject adNetwork) {
        super(layout, adNetwork);
    }

    @Override
    public void handle() {
        if (!isActive()) {
            return;
        }

        final AdLibInterstitialView layout = layoutRef.get();
        if (layout == null) {
            return;
        }
        mClient = new OkHttpClient();
        new LoadAdTask().execute();
    }

    public synchronized void configure(final String jsonString) {
        try {
            // Cleared first, so a show() call before the posted runnable finishes reports an error
            // instead of showing the previous view.
            didLoad = false;
            JSONObject json = new JSONObject(jsonString);
            final boolean force = json.getBoolean("force");
            final String network = json.getString("network");
            mAdNetwork.setName(network);
            // Here force hands the JSON to AdLibManager.forceNext at once, before the ad is read,
            // so it happens even when this ad then loads.
            if (force) {
                AdLibManager.getInstance().forceNext(jsonString);
            }
            JSONObject ad = json.getJSONObject("ad");
            final String adUrl = ad.getString("adUrl");
            final String clickUrl = ad.getString("clickUrl");
            // "extra" is required; if it, "ad", "adUrl" or "clickUrl" is missing, the catch block
            // reports an error.
            final JSONObject extra = ad.getJSONObject("extra");
            // Only the image URL must be non-empty; an ad with an empty click URL can still be
            // shown, and its clicks are only recorded.
            if (!TextUtils.isEmpty(adUrl)) {
                layoutRef.get().getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mImageView = new ImageView(layoutRef.get().getContext());
                        mImageView.setBackgroundColor(Color.BLACK);
                        mImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                recordClick();
                                // An empty click URL opens nothing, as no app would handle it.
                                if (!TextUtils.isEmpty(clickUrl)) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setData(Uri.parse(clickUrl));
                                    layoutRef.get().getActivity().startActivity(intent);
                                }
                            }
                        });
                        //make this full screen
                        DisplayMetrics dm = new DisplayMetrics();
                        layoutRef.get().getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // Sized to the whole display in pixels, as read from the default display's
                        // metrics.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        // Added to the activity's content root instead of the AdLib view so that
                        // it can cover the screen, and hidden until show().
                        mImageView.setVisibility(View.INVISIBLE);
                        layoutRef.get().getActivity().addContentView(mImageView, params);
                        Picasso.with(layoutRef.get().getActivity()).load(adUrl).fit().centerInside().into(mImageView);
                        // Set once the view is in place and Picasso has been asked to load the
                        // image, not when the image arrives, so show() may reveal a view whose
                        // image is still loading.
                        didLoad = true;
                        triggerOnLoad();
                        if (extra != null) {
                            checkBeacon(extra);
                        }
                    }
                });
            } else {
                triggerOnError();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            triggerOnError();
        }
    }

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
        return mAdNetwork.getExtras().getString("AdLib|active", String.valueOf(true)).equals(String.valueOf(true));
    }

    @Override
    public void stop() {

    }

    @Override
    public void show() {
        // didLoad is false until a reply has been laid out, and again while a newer configure() is
        // pending; in either case listeners get an error.
        if (didLoad) {
            //show the view we got, with a dismiss button in the top left corner
            DisplayMetrics dm = new DisplayMetrics();
            layoutRef.get().getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Each show() call creates a new button and replaces the earlier reference.
            mDismissBtn = new Button(layoutRef.get().getContext());
            mDismissBtn.setLayoutParams(params);
            mDismissBtn.setText("X");
            layoutRef.get().getActivity().addContentView(mDismissBtn, params);
            mImageView.setVisibility(View.VISIBLE);
            mImageView.bringToFront();
            mDismissBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissView();
                }
            });

            triggerOnShow();
            Log.d(Util.TAG, "Showing API Interstitial");
        } else {
            Log.d(Util.TAG, "Could not show API Interstitial");
            triggerOnError();
        }

    }

    /**
     * The views are removed on the UI thread, while triggerOnDismiss fires at once on the calling
     * thread without waiting for that removal.
     */
    private void dismissView() {
        layoutRef.get().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) mImageView.getParent()).removeView(mImageView);
                ((ViewGroup) mDismissBtn.getParent()).removeView(mDismissBtn);
            }
        });

        triggerOnDismiss();
    }

    /**
     * Blocking lookup that must run off the main thread; any exception gives null.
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
            // Without an id the request is still sent, only without advertising_id and
            // do_not_track.
            if (adInfo == null) {
                Log.e(Util.TAG, "AdLib could not retrieve advertising ID");
            }
            String deviceId = Util.getDeviceId(layoutRef.get().getActivity());
            if (adInfo != null) {
                mAdNetwork.getExtras().putString("advertising_id", adInfo.getId());
                mAdNetwork.getExtras().putString("do_not_track", Boolean.toString(adInfo.isLimitAdTrackingEnabled()));
            }
            mAdNetwork.getExtras().putString("ad_unit_id", layoutRef.get().getAdUnit());
            // Same URL builder as the banner adapter, called with type "i".
            String url = ServerInfo.getAdUrl("i", AdLibManager.getInstance().getAppId(),
                    deviceId, mAdNetwork.getExtras());

            Request request = new Request.Builder().url(url).build();
            // Creates a client if none exists; handle() normally creates one before the task
            // starts.
            if (mClient == null) {
                mClient = new OkHttpClient();
            }
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Logs the URL and tells the listeners that the load failed.
                    Log.e(Util.TAG, request.urlString());
                    triggerOnError();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Runs on OkHttp's callback thread; configure() moves its view work to the UI
                    // thread itself.
                    String jsonString = response.body().string();
                    // An empty body is no ad, which the listeners hear as an error.
                    if (!TextUtils.isEmpty(jsonString)) {
                        configure(jsonString);
                    } else {
                        triggerOnError();
                    }
                }
            });
        }
    }
}
