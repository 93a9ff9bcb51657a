/*
 * Chooses, builds and drives a banner ad adapter for one ad network, and reports its clicks and
 * impressions to the library's server. The static handle entry point asks getAdapter to map the
 * network to an adapter class name, checks that the network's SDK class loads, builds the adapter
 * by reflection and starts it through the instance handle; a missing SDK or a failed construction
 * ends in a thrown exception. Subclasses call loadViewIntoLayout once their ad view is ready,
 * which hands it to the shared AdLibView and schedules an impression report, and call recordClick
 * when the user taps. Both reports are posted asynchronously, and their outcome is only logged.
 */
package com.solrelix.adlib.adapters;

import android.os.Build;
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
import com.solrelix.adlib.utils.ServerInfo;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibView;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Base for one network's banner; each subclass needs a public constructor taking (AdLibView,
 * AdNetworkObject), because getNetworkAdapter finds it only by that signature.
 */
public abstract class AdLibAdapter {
    // Picks the adapter for the network, only if its SDK is present at runtime
    private static AdLibAdapter getAdapter(AdLibView view, AdNetworkObject network) {
        // Class.forName throws ClassNotFoundException when a class is absent, so a network whose
        // SDK is not on the classpath lands in the catch below and yields null.
        try {
            switch (network.getAdNetwork()) {
            case AD_MOB:
                if (Class.forName("com.google.android.gms.ads.AdView") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.AdMobAdapter", view, network);

                break;
            case IN_MOBI:
                if (Class.forName("com.inmobi.ads.InMobiBanner") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.InMobiAdapter", view, network);

                break;
            case API:
                if (Class.forName("com.solrelix.adlib.adapters.ApiAdapter") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.ApiAdapter", view, network);

                break;
            case CONVERSANT:
                if (Class.forName("com.greystripe.sdk.GSMobileBannerAdView") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.ConversantAdapter", view, network);

                break;
            case APPLOVIN:
                if (Class.forName("com.applovin.adview.AppLovinAdView") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.AppLovinAdapter", view, network);

                break;
            case TAP_IT:
                if (Class.forName("com.tapit.advertising.TapItBannerAdView") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.TapItAdapter", view, network);

                break;
            case START_APP:
                if(Class.forName("com.startapp.android.publish.banner.Banner") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.StartAppAdapter", view, network);
            default:
                return unknownAdNetwork(view, network);
            }

            // Reached only when a case breaks out after its check; the result is the same null as
            // for an unsupported network.
            return unknownAdNetwork(view, network);
        }
        catch (ClassNotFoundException e) {
            return unknownAdNetwork(view, network);
        }
        catch (VerifyError e) {
            // A VerifyError means a class was found but could not be verified by the runtime; it
            // is logged and then treated like a missing SDK.
            Log.e(Util.TAG, "Caught VerifyError", e);
            return unknownAdNetwork(view, network);
        }
    }

    /**
     * Builds the named adapter by reflection, so this class has no compile-time link to any
     * network adapter or SDK. Every reflective failure, including an exception thrown inside the
     * adapter's constructor, leaves adapter null.
     */
    private static AdLibAdapter getNetworkAdapter(String networkAdapter, AdLibView view, AdNetworkObject network)
    {
        AdLibAdapter adapter = null;

        try {
            @SuppressWarnings("unchecked")
            Class<? extends AdLibAdapter> adapterClass = (Class<? extends AdLibAdapter>) Class.forName(networkAdapter);
            Constructor<? extends AdLibAdapter> cons = adapterClass.getConstructor(AdLibView.class, AdNetworkObject.class);
            adapter = cons.newInstance(view, network);
        }
        catch (ClassNotFoundException e) {
        }
        catch (SecurityException e) {
        }
        catch (NoSuchMethodException e) {
        }
        catch (InvocationTargetException e) {
        }
        catch (IllegalAccessException e) {
        }
        catch (InstantiationException e) {
        }

        return adapter;
    }

    private static AdLibAdapter unknownAdNetwork(RelativeLayout view, AdNetworkObject network)
    {
        // Logs the network type and returns null, which the public handle turns into an exception.
        Log.e(Util.TAG, "Unsupported network: "+ network.getAdNetwork());
        return null;
    }

    /**
     * Resolves the adapter and starts its load through its instance handle; a null adapter becomes
     * a thrown Exception, so callers must catch it. The started adapter is returned so the caller
     * can stop it later.
     */
    public static AdLibAdapter handle(AdLibView view, AdNetworkObject network) throws Throwable {
        AdLibAdapter adapter = getAdapter(view,network);
        if(adapter!=null)
        {
            Log.d(Util.TAG, "Valid adapter " + network.getAdNetwork().toString() + ", calling handle()");
            adapter.handle();
            return adapter;
        }
        else{
            throw new Exception("Invalid adapter");
        }
    }

    /**
     * Weak so that an adapter still waiting on a network callback does not keep the view, and
     * through it the activity, in memory.
     */
    protected final WeakReference<AdLibView> layoutRef;
    protected AdNetworkObject mAdNetwork;
    /**
     * Each adapter gets its own client for its click and impression posts.
     */
    protected OkHttpClient mClient;

    public AdLibAdapter(AdLibView adLibView, AdNetworkObject adNetwork) {
        layoutRef = new WeakReference<AdLibView>(adLibView);
        mAdNetwork = adNetwork;
        mClient = new OkHttpClient();
    }

    public abstract void handle();

    public abstract void stop();

    public AdNetworkObject getAdNetwork() {
        return mAdNetwork;
    }

    /**
     * Notifies the view's listener first, then posts the click on a background call; campaign_id
     * is sent only while the manager has a current campaign.
     */
    protected void recordClick()
    {
        final AdLibView adLibView = layoutRef.get();
        if(adLibView.getListener()!=null) {
            adLibView.getListener().onClick();
        }
        FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
        formBodyBuilder
                .add("device_id",Util.getDeviceId(layoutRef.get().getActivity()))
                .add("network", mAdNetwork.getName())
                .add("ad_type","banner")
                .add("app_id", AdLibManager.getInstance().getAppId())
                .add("ad_unit_id", adLibView.getAdUnit())
        ;
        if(AdLibManager.getInstance().getCurrentCampaign()!=null)
            formBodyBuilder.add("campaign_id", String.valueOf(AdLibManager.getInstance().getCurrentCampaign().getId()));
        RequestBody formBody = formBodyBuilder.build();
        Request request = new Request.Builder().url(ServerInfo.RECORD_CLICK).post(formBody).build();
        mClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request req, IOException e) {
                Log.e(Util.TAG, "Failed to register click");
            }
            @Override
            public void onResponse(Response resp) throws IOException {
                Log.d(Util.TAG, "Click registered");
            }
        });
    }

    /**
     * Fires the listener's onLoad whatever the impression flag says, then posts one form with the
     * ad, device and load time. Location goes along only when the extras bundle holds lat, and lon
     * is then read from the same bundle. For an ApiAdapter, a network named Default or Failed, in
     * any case, adds the matching true flag.
     */
    protected void recordImpression(final boolean impression, final long time)
    {
        final AdLibView adLibView = layoutRef.get();
        if(adLibView.getListener()!=null) {
            adLibView.getListener().onLoad();
        }
        FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
        formBodyBuilder
                .add("app", Util.getAppName(adLibView.getActivity()))
                .add("impression",Boolean.toString(impression))
                .add("network",mAdNetwork.getName())
                .add("ad_type","banner")
                .add("app_id", AdLibManager.getInstance().getAppId())
                .add("unit_id", adLibView.getAdUnit())
                .add("device_id", Util.getDeviceId(adLibView.getActivity()))
                .add("device_model", Build.MODEL)
                .add("device_os", "Android " + Build.VERSION.RELEASE)
                .add("ad_size", adLibView.getWidth() + "x" + adLibView.getHeight())
                .add("ad_time", Long.toString(time));
        Bundle extras = AdLibManager.getInstance().getExtras();
        if (extras.containsKey("lat"))
        {
            formBodyBuilder.add("lat", extras.getString("lat"));
            formBodyBuilder.add("lon", extras.getString("lon"));
        }
        RequestBody formBody;
        if (this instanceof ApiAdapter) {
            if (mAdNetwork.getName().equalsIgnoreCase("Default")) {
                formBodyBuilder.add("default", Boolean.toString(true));
            } else if (mAdNetwork.getName().equalsIgnoreCase("Failed")) {
                formBodyBuilder.add("failed", Boolean.toString(true));
            }
        }
        formBody = formBodyBuilder.build();
        Request request = new Request.Builder().url(ServerInfo.RECORD_IMPRESSIONS).post(formBody).build();
        mClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request req, IOException e) {
                Log.e(Util.TAG, "Failed to register impression");
            }
            @Override
            public void onResponse(Response resp) throws IOException {
                Log.d(Util.TAG, "Impression registered: " + mAdNetwork.getName());
            }
        });
    }

    /**
     * Synchronized on the adapter, so two callbacks of the same adapter cannot add views at once.
     * The view decides whether to accept the ad; if it refuses, the adapter stops itself and false
     * is returned.
     */
    protected synchronized boolean loadViewIntoLayout(View ad, ViewGroup.LayoutParams params) {
        final AdLibView adLibView = layoutRef.get();

        boolean viewAdded = adLibView.addAdLibView(ad, params, this);
        if (viewAdded) {
            // Load time runs from the stored last request time to now: a request at 120000 ms
            // elapsed and an add at 123500 ms give ad_time 3500. It is taken here, before the
            // delay, so the 4000 ms wait is not counted.
            final long time = SystemClock.elapsedRealtime() - AdLibPrefs.getLastAdRequestTime(adLibView.getActivity());
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread.
            // Report the impression after a delay, noting whether the ad is visible then
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view's visibility 4000 ms after the add decides the impression flag; an
                    // ad it does not report as visible then is sent with impression false.
                    if(adLibView.isVisibleToUser()) {
                        recordImpression(true, time);
                    }else{
                        recordImpression(false, time);
                    }
                }
            }, 4000);
        } else {
            stop();
        }

        return viewAdded;
    }

    /**
     * The base version reports every adapter as active.
     */
    protected boolean isActive()
    {
        return true;
    }
}
