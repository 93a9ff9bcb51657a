/*
 * Does for full-screen ads what the banner base does for banners, and adds a busy flag held in the
 * manager singleton that stops handle from starting a new interstitial until the last one is
 * dismissed or fails. The static handle resolves the network's adapter by reflection, returns null
 * while the flag is set, and otherwise sets it, registers the adapter on the view and calls its
 * handle. Subclasses then report progress through the trigger methods: triggerOnLoad records a
 * successful impression, triggerOnShow tells the listener, and triggerOnDismiss or triggerOnError
 * clear the busy flag. Clicks and impressions are posted to the server asynchronously.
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
import com.solrelix.adlib.views.AdLibInterstitialView;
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
 * Subclasses need a public constructor taking (AdLibInterstitialView, AdNetworkObject), the
 * signature getNetworkAdapter looks up.
 */
public abstract class AdLibInterstitialAdapter {
    /**
     * Weak so an adapter waiting on a network callback does not keep the view and its activity in
     * memory.
     */
    protected final WeakReference<AdLibInterstitialView> layoutRef;
    protected AdNetworkObject mAdNetwork;
    protected OkHttpClient mClient;

    public boolean isBusy = false;

    public AdLibInterstitialAdapter(AdLibInterstitialView adLibInterstitialView, AdNetworkObject adNetwork) {
        layoutRef = new WeakReference<AdLibInterstitialView>(adLibInterstitialView);
        mAdNetwork = adNetwork;
        mClient = new OkHttpClient();
    }

    // Picks the adapter for the network, only if its SDK is present at runtime
    private static AdLibInterstitialAdapter getAdapter(AdLibInterstitialView view, AdNetworkObject network) {
        // A missing SDK class makes Class.forName throw, and the catch turns that into null, the
        // same result as an unsupported network.
        try {
            switch (network.getAdNetwork()) {
            case AD_MOB:
                if (Class.forName("com.google.android.gms.ads.InterstitialAd") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.AdMobInterstitialAdapter", view, network);

                break;
            case IN_MOBI:
                if (Class.forName("com.inmobi.ads.InMobiInterstitial") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.InMobiInterstitialAdapter", view, network);

                break;
            case API:
                if (Class.forName("com.solrelix.adlib.adapters.ApiInterstitialAdapter") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.ApiInterstitialAdapter", view, network);

                break;
            case CONVERSANT:
                if (Class.forName("com.greystripe.sdk.GSFullscreenAd") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.ConversantInterstitialAdapter", view, network);

                break;
            case APPLOVIN:
                if (Class.forName("com.applovin.adview.AppLovinInterstitialAd") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.AppLovinInterstitialAdapter", view, network);

                break;
            case TAP_IT:
                if (Class.forName("com.tapit.advertising.TapItInterstitialAd") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.TapItInterstitialAdapter", view, network);

                break;
            case START_APP:
                if(Class.forName("com.startapp.android.publish.StartAppAd") != null)
                    return getNetworkAdapter("com.solrelix.adlib.adapters.StartAppInterstitialAdapter", view, network);
            default:
                return unknownAdNetwork(view, network);
            }

            // Reached only after a case's check breaks out; returns null like an unknown network.
            return unknownAdNetwork(view, network);
        }
        catch (ClassNotFoundException e) {
            return unknownAdNetwork(view, network);
        }
        catch (VerifyError e) {
            // A class that loads but fails verification is logged and treated like a missing SDK.
            Log.e(Util.TAG, "Caught VerifyError", e);
            return unknownAdNetwork(view, network);
        }
    }

    /**
     * Reflection keeps this class free of compile-time links to any interstitial adapter. Every
     * reflective failure, including an exception from the adapter's own constructor, returns null.
     */
    private static AdLibInterstitialAdapter getNetworkAdapter(String networkAdapter, AdLibInterstitialView view, AdNetworkObject network)
    {
        AdLibInterstitialAdapter adapter = null;

        try {
            @SuppressWarnings("unchecked")
            Class<? extends AdLibInterstitialAdapter> adapterClass = (Class<? extends AdLibInterstitialAdapter>) Class.forName(networkAdapter);
            Constructor<? extends AdLibInterstitialAdapter> cons = adapterClass.getConstructor(AdLibInterstitialView.class, AdNetworkObject.class);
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

    private static AdLibInterstitialAdapter unknownAdNetwork(RelativeLayout view, AdNetworkObject network)
    {
        // Logs the network type and returns null, which handle turns into an exception.
        Log.e(Util.TAG, "Unsupported network: "+ network.getAdNetwork());
        return null;
    }

    /**
     * Callers must allow for two outcomes besides an adapter: null when another interstitial holds
     * the busy flag, with nothing started, and the Invalid adapter exception when no adapter could
     * be built. The adapter is resolved before the busy check, so one may be constructed and then
     * dropped.
     */
    public static AdLibInterstitialAdapter handle(AdLibInterstitialView view, AdNetworkObject network) throws Throwable {
        AdLibInterstitialAdapter adapter = getAdapter(view,network);
        if(adapter!=null)
        {
            // The flag lives in the manager singleton, so every interstitial view going through
            // here shares it; once set, only triggerOnDismiss or triggerOnError clear it.
            if(AdLibManager.getInstance().isInterstitialBusy())
            {
                return null;
            }
            else{
                Log.d(Util.TAG, "Valid adapter " + network.getAdNetwork().toString() + ", calling handle()");
                AdLibManager.getInstance().setInterstitialBusyStatus(true);
                // The view holds the loading adapter, so a show before the load reaches its check.
                view.setCurrentAdapter(adapter);
                adapter.handle();
                return adapter;
            }
        }
        else{
            throw new Exception("Invalid adapter");
        }
    }

    public abstract void handle();

    public abstract void stop();

    public abstract void show();

    public AdNetworkObject getAdNetwork() {
        return mAdNetwork;
    }

    /**
     * Same report as the banner click, but sent with ad_type interstitial; the listener hears
     * about it before the post.
     */
    protected void recordClick()
    {
        final AdLibInterstitialView adLibInterstitialView = layoutRef.get();
        if(adLibInterstitialView.getListener()!=null) {
            adLibInterstitialView.getListener().onClick();
        }
        FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
        formBodyBuilder
                .add("device_id",Util.getDeviceId(layoutRef.get().getActivity()))
                .add("network", mAdNetwork.getName())
                .add("ad_type","interstitial")
                .add("app_id", AdLibManager.getInstance().getAppId())
                .add("ad_unit_id", adLibInterstitialView.getAdUnit())
        ;
        if(AdLibManager.getInstance().getCurrentCampaign()!=null)
            formBodyBuilder.add("campaign_id", String.valueOf(AdLibManager.getInstance().getCurrentCampaign().getId()));
        RequestBody formBody = formBodyBuilder.build();
        Request request = new Request.Builder().url(ServerInfo.RECORD_CLICK).post(formBody).build();
        // mClient is protected and can be reassigned, so it is rebuilt here if null before the
        // post.
        if(mClient==null)
        {
            mClient = new OkHttpClient();
        }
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
     * Called by a subclass once its ad has loaded. It makes this adapter the view's current one
     * again, then records a successful impression, which in turn fires onLoad; with no listener
     * set, neither the impression post nor onLoad happens.
     */
    protected void triggerOnLoad(){
        AdLibInterstitialView adLibInterstitialView = layoutRef.get();
        adLibInterstitialView.setCurrentAdapter(this);
        if(adLibInterstitialView.getListener()!=null){
            final long time = SystemClock.elapsedRealtime() - AdLibPrefs.getLastAdRequestTime(adLibInterstitialView.getActivity());
            recordImpression(true, time);
        }
    }

    /**
     * Only tells the listener; no report is posted for a show.
     */
    protected void triggerOnShow(){
        AdLibInterstitialView adLibInterstitialView = layoutRef.get();
        if(adLibInterstitialView.getListener()!=null){
            adLibInterstitialView.getListener().onShow();
        }
    }

    /**
     * Clears the busy flag before notifying, so a listener that asks for a new ad from onDismiss
     * is not refused by handle.
     */
    protected void triggerOnDismiss(){
        AdLibManager.getInstance().setInterstitialBusyStatus(false);
        AdLibInterstitialView adLibInterstitialView = layoutRef.get();
        if(adLibInterstitialView.getListener()!=null){
            adLibInterstitialView.getListener().onDismiss();
        }
    }

    /**
     * Clears the busy flag, then reports onError and a failed impression; as in triggerOnLoad, the
     * post is skipped when no listener is set.
     */
    protected void triggerOnError(){
        AdLibManager.getInstance().setInterstitialBusyStatus(false);
        AdLibInterstitialView adLibInterstitialView = layoutRef.get();
        if(adLibInterstitialView.getListener()!=null){
            adLibInterstitialView.getListener().onError();
            final long time = SystemClock.elapsedRealtime() - AdLibPrefs.getLastAdRequestTime(adLibInterstitialView.getActivity());
            recordImpression(false, time);
        }
    }

    /**
     * Unlike the banner version, onLoad fires only for impression true, so the failed report sent
     * by triggerOnError does not also announce a load.
     */
    protected void recordImpression(final boolean impression, final long time)
    {
        final AdLibInterstitialView adLibInterstitialView = layoutRef.get();
        if(adLibInterstitialView.getListener()!=null) {
            if(impression)
                adLibInterstitialView.getListener().onLoad();
        }
        FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
        formBodyBuilder
                .add("app", Util.getAppName(adLibInterstitialView.getActivity()))
                .add("impression",Boolean.toString(impression))
                .add("network",mAdNetwork.getName())
                .add("ad_type","interstitial")
                .add("app_id", AdLibManager.getInstance().getAppId())
                .add("unit_id", adLibInterstitialView.getAdUnit())
                .add("device_id", Util.getDeviceId(adLibInterstitialView.getActivity()))
                .add("device_model", Build.MODEL)
                .add("device_os", "Android " + Build.VERSION.RELEASE)
                .add("ad_size", adLibInterstitialView.getWidth() + "x" + adLibInterstitialView.getHeight())
                .add("ad_time", Long.toString(time));
        // Only lat decides whether location is sent; lon is then read from the same extras.
        Bundle extras = AdLibManager.getInstance().getExtras();
        if (extras.containsKey("lat"))
        {
            formBodyBuilder.add("lat", extras.getString("lat"));
            formBodyBuilder.add("lon", extras.getString("lon"));
        }
        RequestBody formBody;
        // For an ApiInterstitialAdapter, a network named Default or Failed, in any case, adds the
        // matching true flag so the server can tell these apart.
        if (this instanceof ApiInterstitialAdapter) {
            if (mAdNetwork.getName().equalsIgnoreCase("Default")) {
                formBodyBuilder.add("default", Boolean.toString(true));
            } else if (mAdNetwork.getName().equalsIgnoreCase("Failed")) {
                formBodyBuilder.add("failed", Boolean.toString(true));
            }
        }
        formBody = formBodyBuilder.build();
        Request request = new Request.Builder().url(ServerInfo.RECORD_IMPRESSIONS).post(formBody).build();
        // Same lazy rebuild as in recordClick, in case the protected client field was set to null.
        if(mClient==null)
        {
            mClient = new OkHttpClient();
        }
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
     * Synchronized on the adapter so its callbacks cannot add views at once. The ad is made
     * invisible before it is added, so adding it does not display it; if the view refuses it, the
     * adapter stops itself and false is returned.
     */
    protected synchronized boolean loadViewIntoLayout(View ad, ViewGroup.LayoutParams params) {
        final AdLibInterstitialView adLibInterstitialView = layoutRef.get();
        ad.setVisibility(View.INVISIBLE);
        boolean viewAdded = adLibInterstitialView.addAdLibInterstitialView(ad, params, this);
        if (viewAdded) {
            // Load time is taken before the delay: a request at 50000 ms elapsed and an add at
            // 52000 ms give ad_time 2000, and the 4000 ms wait below is not included.
            final long time = SystemClock.elapsedRealtime() - AdLibPrefs.getLastAdRequestTime(adLibInterstitialView.getActivity());
            // Report the impression after a delay, noting whether the ad is visible then
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The view's visibility 4000 ms after the add decides whether the impression
                    // is sent as true or false.
                    if(adLibInterstitialView.isVisibleToUser()) {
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
