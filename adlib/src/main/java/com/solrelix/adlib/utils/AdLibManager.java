/*
 * Chooses and starts ads for banner views and interstitial views from one process-wide
 * configuration, which a single shared instance fetches with OkHttp. init requests the
 * configuration once, and the response callback caches the raw JSON in mCacheResponse, writes the
 * user's country into mExtras and starts the banner views that asked for an ad before it arrived.
 * Each load runs on the UI thread and takes one of three paths: a payload set by forceNext, a
 * randomly picked campaign whose matching targets are tried one priority step at a time on delayed
 * handler posts, or, when no campaign applies, all network loaders at once. mExtras carries the
 * user's attributes both to the targeting checks and to every adapter. mStopped, mCampaign and
 * mCurrentPriority are shared by every view that loads through the instance.
 */
package com.solrelix.adlib.utils;

import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.solrelix.adlib.adapters.AdLibAdapter;
import com.solrelix.adlib.adapters.AdLibInterstitialAdapter;
import com.solrelix.adlib.adapters.ApiAdapter;
import com.solrelix.adlib.adapters.ApiInterstitialAdapter;
import com.solrelix.adlib.listeners.AdLibInterstitialListener;
import com.solrelix.adlib.listeners.AdLibListener;
import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.model.Campaign;
import com.solrelix.adlib.model.Target;
import com.solrelix.adlib.model.Unit;
import com.solrelix.adlib.views.AdLibInterstitialView;
import com.solrelix.adlib.views.AdLibView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that owns the cached configuration, the user attributes and the registered banner
 * views. Every load path reads its state, so callers reach it through getInstance.
 */
public class AdLibManager {
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still produce
     * one instance.
     */
    private static AdLibManager sInstance = null;
    /**
     * Banner views added through loadNextAd, without duplicates. setRefreshRate matches them by
     * unit id, and stop stops and then clears them.
     */
    private List<AdLibView> mAdViewList = new ArrayList<AdLibView>();
    private List<AdLibInterstitialView> mAdViewInterstitialList = new ArrayList<AdLibInterstitialView>();
    private Context mContext;
    private OkHttpClient mClient;
    /**
     * Set while a configuration request is in flight so that repeated init calls send only one
     * request. Both OkHttp callbacks reset it.
     */
    private boolean mIsLoading;
    private String mAppId;
    /**
     * User attributes such as "age", "gender", "lat" and "lon", plus "country" and "campaign_id"
     * written here. userMatches reads them and every loader hands the bundle to its adapter.
     */
    private Bundle mExtras;
    /**
     * One-shot payload from forceNext. While it is non-empty, the next load uses it instead of the
     * configuration, and forceAd or forceInterstitialAd empty it again.
     */
    private String mNextAd = "";
    /**
     * Country name resolved by ReverseGeoTask after the configuration arrives. While it is null,
     * userMatches skips the geo check.
     */
    private String mCountry;
    /**
     * Raw configuration JSON. A null or empty value means it has not been loaded yet, and each
     * loader parses it again on every call.
     */
    private String mCacheResponse;
    private LoadAdCallback mLoadCallback;
    private Campaign mCampaign = null;
    /**
     * Index of the interstitial priority step where the next interstitial campaign load resumes.
     * It wraps back to 0 after the last step.
     */
    private int mCurrentPriority = 0;
    private boolean mStopped;
    /**
     * Changed from outside through setInterstitialBusyStatus. Within this class it is reset only
     * when an interstitial load throws.
     */
    private boolean mIsBusyInterstitial = false;

    protected AdLibManager() {
        // The client is created eagerly, and loadServerInfo re-creates it if it is ever null.
        mClient = new OkHttpClient();
        mExtras = new Bundle();
        // Holds banner views that ask for ads before the configuration has arrived.
        mLoadCallback = new LoadAdCallback();

    }

    /**
     * Method to return an instance of AdLibManager
     *
     * @return return single instance of the AdLibManager
     */
    public static synchronized AdLibManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdLibManager();
        }
        return sInstance;
    }

    /**
     * Method to load server information if it has not been loaded yet
     *
     * @param appId app id
     */
    public void init(Context context, String appId) {
        mAppId = appId;
        // init clears a previous stop, so an instance that was stopped can be used again.
        mStopped = false;
        mContext = context;

        try {
            // The configuration is fetched only while nothing is cached, so later init calls reuse
            // the first successful response. A failed or unparsable response leaves the cache
            // empty, and the next init tries again.
            if (mCacheResponse == null || TextUtils.isEmpty(mCacheResponse)) {
                loadServerInfo();

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void addView(AdLibView adLibView) {
        // contains relies on the views' equals, so registering the same view twice keeps one
        // entry.
        if (!mAdViewList.contains(adLibView))
            mAdViewList.add(adLibView);

    }

    public String getAppId() {
        return mAppId;

    }

    /**
     * Method to start loading the next ad once server information is available
     *
     * @param adView the AdLibView to load the ad into
     */
    public void loadNextAd(AdLibView adView) {

        // Clears a previous stop so that campaign steps for this view are not cut short by
        // mStopped.
        mStopped = false;
        addView(adView);

        // Before the config has arrived, the view waits in mLoadCallback, which starts it then.
        if (TextUtils.isEmpty(mCacheResponse)) {
            mLoadCallback.register(adView);

        } else {
            // Refresh rates are applied before loading starts, so the view already has its unit's
            // interval from the configuration.
            setRefreshRate();
            adView.startLoading();

        }
    }


    // method to find a targeted AdView based on Id
    private AdLibView getAdView(String adUnit) {
        // Returns the first registered view whose ad unit equals the given id, ignoring case, or
        // null when none does.
        Log.d(Util.TAG, "VIEWS: " + mAdViewList.size());
        for (AdLibView adLibView : mAdViewList) {
            if (adLibView.getAdUnit().equalsIgnoreCase(adUnit)) {
                return adLibView;

            }
        }
        return null;
    }

    /**
     * Method to load ad based on information returned from network call
     *
     * @param adLibView ad view from the layout
     */
    public void loadAd(final AdLibView adLibView) {

        // The work is posted to the UI thread because it removes child views, and every Handler it
        // creates binds to that thread's looper.
        adLibView.getActivity().runOnUiThread(new Runnable() {


            public void run() {
                // Any previous ad is removed before a new one is chosen, so hasAd reports false
                // for the steps that follow.
                adLibView.removeAllViews();

                try {
                    // A payload set by forceNext takes precedence over campaigns and networks.
                    if (TextUtils.isEmpty(mNextAd)) {
                        mCampaign = null;
                        AdLibPrefs.setLastTime(adLibView.getActivity(), SystemClock.elapsedRealtime());
                        // The chosen campaign is kept in mCampaign, where getCurrentCampaign
                        // exposes it, and a new choice is made on every load.
                        mCampaign = checkCampaignAd(adLibView);

                        if (mCampaign == null) {
                            Log.d(Util.TAG, "No campaign found.");
                            // With no matching campaign, every network is asked for an ad at the
                            // same time.
                            loadAll(adLibView);

                        } else {
                            Log.d(Util.TAG, "Campaign found");
                            // Banner campaign loads start at step 0 on every load.
                            loadCampaignAd(adLibView, mCampaign, 0);
                        }
                    } else {
                        forceAd(adLibView);

                    }
                } catch (Exception e) {
                    // Any exception is printed and dropped, so the view is left without an ad for
                    // this round.
                    e.printStackTrace();
                }
            }
        });
    }

    public void loadInterstitialAd(final AdLibInterstitialView adLibInterstitialView) {

        adLibInterstitialView.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adLibInterstitialView.removeAllViews();

                try {
                    // Same three paths as loadAd, but for interstitial views and their adapters.
                    if (TextUtils.isEmpty(mNextAd)) {
                        mCampaign = null;
                        AdLibPrefs.setLastTime(adLibInterstitialView.getActivity(), SystemClock.elapsedRealtime());
                        mCampaign = checkCampaignInterstitialAd(adLibInterstitialView);

                        if (mCampaign == null) {
                            Log.d(Util.TAG, "No campaign found.");
                            loadAllInterstitial(adLibInterstitialView);

                        } else {
                            Log.d(Util.TAG, "Campaign found");
                            // Unlike banners, interstitials resume at the step saved in
                            // mCurrentPriority, so successive interstitials move through the
                            // campaign's priorities.
                            loadCampaignInterstitialAd(adLibInterstitialView, mCampaign, mCurrentPriority);
                        }
                    } else {
                        forceInterstitialAd(adLibInterstitialView);

                    }
                } catch (Exception e) {
                    // Clears the busy flag after a failure so that isInterstitialBusy reports
                    // false afterwards.
                    mIsBusyInterstitial = false;
                    e.printStackTrace();
                }
            }
        });
    }

    public Campaign getCurrentCampaign() {
        return mCampaign;

    }

    public boolean isInterstitialBusy() {
        return mIsBusyInterstitial;

    }

    public void setInterstitialBusyStatus(boolean isBusy) {
        mIsBusyInterstitial = isBusy;

    }

    /**
     * Picks the unit whose id equals the view's ad unit, ignoring case. It keeps that unit's
     * active campaigns with at least one target that matches the user and returns one of them at
     * random. It returns null when no attributes were put in mExtras, when nothing matches, or
     * when the JSON cannot be read.
     */
    private Campaign checkCampaignAd(AdLibView adLibView) {
        if (mExtras.isEmpty()) {
            Log.d(Util.TAG, "No campaign data.");
            return null;

        }

        try {
            // The configuration is parsed again on every call, so no parsed state is kept between
            // loads.
            JSONObject obj = new JSONObject(mCacheResponse);
            JSONObject objValues = obj.getJSONObject("values");
            List<Unit> units = Unit.parseUnitList(objValues.getJSONArray("units"));
            Unit unit = null;

            for (int i = 0; i < units.size(); i++) {
                unit = units.get(i);

                // Unit ids are numbers in the configuration and are compared as text with the
                // view's ad unit.
                if (adLibView.getAdUnit().equalsIgnoreCase(String.valueOf(unit.getId()))) {
                    break;

                }
            }

            if (unit != null) {
                ArrayList<Campaign> lCampaigns = new ArrayList<Campaign>();

                if (unit.getCampaigns() != null && !unit.getCampaigns().isEmpty()) {
                    for (Campaign c : unit.getCampaigns()) {
                        // Inactive campaigns are skipped before their targets are checked.
                        if (!c.isActive())
                            continue;

                        boolean isMatch = false;

                        // One matching target is enough for a campaign to qualify.
                        for (Target target : c.getTargets()) {
                            if (userMatches(target)) {
                                isMatch = true;

                                break;
                            }
                        }

                        if (isMatch) {
                            lCampaigns.add(c);

                        }
                    }
                }

                if (lCampaigns.size() > 0) {
                    // Shuffling and then taking the first element gives each matching campaign the
                    // same chance; with three matches, each is picked one time in three.
                    Collections.shuffle(lCampaigns);
                    return lCampaigns.get(0);

                }
            }
        } catch (JSONException jException) {
            // Returning null makes loadAd fall back to loading all networks.
            Log.e(Util.TAG, jException.getLocalizedMessage());
            return null;
        }

        return null;
    }

    /**
     * Same selection as checkCampaignAd for interstitial views, with an extra check for a missing
     * configuration.
     */
    private Campaign checkCampaignInterstitialAd(AdLibInterstitialView adLibInterstitialView) {
        if (mExtras.isEmpty()) {
            Log.d(Util.TAG, "No campaign data.");
            return null;

        }

        try {
            // Guards the parse below, which would otherwise fail on a null string.
            if (mCacheResponse == null) {
                Log.d(Util.TAG, "No campaign data.");
                return null;

            }

            JSONObject obj = new JSONObject(mCacheResponse);
            JSONObject objValues = obj.getJSONObject("values");
            List<Unit> units = Unit.parseUnitList(objValues.getJSONArray("units"));
            Unit unit = null;

            for (int i = 0; i < units.size(); i++) {
                unit = units.get(i);

                if (adLibInterstitialView.getAdUnit().equalsIgnoreCase(String.valueOf(unit.getId()))) {
                    break;
                }
            }

            if (unit != null) {
                ArrayList<Campaign> lCampaigns = new ArrayList<Campaign>();
                if (unit.getCampaigns() != null && !unit.getCampaigns().isEmpty()) {
                    for (Campaign c : unit.getCampaigns()) {
                        if (!c.isActive())
                            continue;

                        boolean isMatch = false;
                        for (Target target : c.getTargets()) {
                            if (userMatches(target)) {
                                isMatch = true;
                                break;
                            }
                        }

                        if (isMatch) {
                            lCampaigns.add(c);
                        }
                    }
                }

                if (lCampaigns.size() > 0) {
                    Collections.shuffle(lCampaigns);
                    return lCampaigns.get(0);

                }
            }
        } catch (JSONException jException) {
            // As for banners, a null result sends the caller to loadAllInterstitial.
            Log.e(Util.TAG, "There were no Unit IDs found for your app ID.");
            return null;

        }

        return null;
    }

    /**
     * Returns false only for an attribute that the user supplied and the target restricts. An
     * attribute that is missing from mExtras, or a country that is not yet known, does not exclude
     * the user.
     */
    private boolean userMatches(Target target) {
        // Age is checked only when a bound is set and the user supplied "age" in digits. Both bounds
        // are inclusive: from 18 to 34, age 34 passes and 35 fails. An upper bound of 0 sets no
        // limit.
        if ((target.getAgeFrom() > 0 || target.getAgeTo() > 0) && mExtras.getString("age", "").matches("\\d+")) {
            // The regex accepts digits of any length, so a value beyond int range makes valueOf
            // throw NumberFormatException, which this method does not catch.
            int age = Integer.valueOf(mExtras.getString("age"));

            if (age < target.getAgeFrom() || (target.getAgeTo() > 0 && age > target.getAgeTo())) {
                return false;

            }
        }

        // Gender is checked when the target names one other than "all" and the user supplied
        // "gender". A target of "female" accepts "Female", and a user without a gender passes.
        if (!TextUtils.isEmpty(target.getGender()) && !target.getGender().equalsIgnoreCase("all")) {
            if (mExtras.containsKey("gender")) {
                String gender = mExtras.getString("gender");

                if (!gender.equalsIgnoreCase(target.getGender())) {
                    return false;

                }
            }
        }

        // The target's geo is compared, ignoring case, with the country name in mCountry, so a
        // target passes when its geo is blank or the country is still unknown.
        if (target.getGeo() != null && target.getGeo().trim().length() > 0 && mCountry != null && !mCountry.equalsIgnoreCase(target.getGeo())) {
            return false;

        }

        return true;
    }

    /**
     * Runs one banner priority step. If a matching target at or below this step's priority lists
     * the API network, the API ad is requested at once; then, after the campaign timeout,
     * LoadPriorityAd loads the matching SDK targets and calls this method for the next step. With
     * priorities [1, 2], step 0 uses 1, step 1 uses 2, and step 2 finds no entry and posts a
     * runnable that does nothing.
     */
    private void loadCampaignAd(AdLibView adLibView, Campaign campaign, int priority) {
        // The chain ends as soon as any earlier step has put an ad in the view.
        if (adLibView.hasAd()) {
            return;

        }

        if (mStopped) {
            return;

        }

        Log.d(Util.TAG, "Current priority: " + priority);

        // Adapters receive the campaign id through the shared extras, and loadAll removes it
        // again.
        mExtras.putString("campaign_id", String.valueOf(campaign.getId()));
        List<Integer> lPriorities = campaign.getPrioritiesList();

        // A step index past the end of the list loads nothing here, but the delayed runnable is
        // still posted and stops on its own range check.
        if (priority < lPriorities.size()) {
            int targetPriority = lPriorities.get(priority);

            if (checkApiPriority(campaign, targetPriority)) {
                loadApiNetwork(adLibView);

            }
        }

        // The handler binds to the current thread, which is the UI thread, so every later step
        // runs there too. postDelayed treats the campaign timeout as milliseconds.
        new Handler().postDelayed(new LoadPriorityAd(adLibView, campaign, priority), campaign.getTimeout());
    }

    /**
     * Interstitial version of a priority step. When the API network applies, it loads only that,
     * advances mCurrentPriority and posts no SDK step. Otherwise it posts
     * LoadPriorityInterstitialAd after the campaign timeout.
     */
    private void loadCampaignInterstitialAd(AdLibInterstitialView adLibInterstitialView, Campaign campaign, int priority) {
        if (adLibInterstitialView.hasAd()) {
            return;

        }

        if (mStopped) {
            return;

        }

        Log.d(Util.TAG, "Current priority: " + priority);

        mExtras.putString("campaign_id", String.valueOf(campaign.getId()));
        List<Integer> lPriorities = campaign.getPrioritiesList();

        if (priority < lPriorities.size()) {
            int targetPriority = lPriorities.get(priority);

            if (checkApiPriority(campaign, targetPriority)) {
                loadApiNetworkInterstitial(adLibInterstitialView);

                // Advances with wrap-around: with three priorities, a step of 2 becomes 0 and a
                // step of 1 becomes 2.
                mCurrentPriority = (mCurrentPriority + 1 == lPriorities.size()) ? 0 : mCurrentPriority + 1;
                return;

            }
        }

        new Handler().postDelayed(new LoadPriorityInterstitialAd(adLibInterstitialView, campaign, priority), campaign.getTimeout());
    }

    /**
     * True when some target at or below the given priority matches the user and names, among its
     * pipe-separated networks, an entry containing the API network's name (ignoring case) or equal
     * to "Default". A network of "Default" at target priority 1 passes a step with priority 2.
     */
    private boolean checkApiPriority(Campaign campaign, int priority) {
        for (Target target : campaign.getTargets()) {
            if (target.getPriority() <= priority) {
                if (userMatches(target)) {
                    // Pattern.quote is needed because split takes a regular expression, in which a
                    // bare "|" is an empty alternation that would split between every character.
                    String[] adLibNetwork = target.getNetwork().split(Pattern.quote("|"));

                    for (String network : adLibNetwork) {
                        if (network.toLowerCase().contains(AdNetwork.API.toString().toLowerCase()) || network.equalsIgnoreCase("Default")) {
                            return true;

                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Starts the loader for each pipe-separated network name that equals a known network, ignoring
     * case. Unknown names are ignored, and a target naming several networks starts several loaders
     * on the same view.
     */
    private void loadTargetSDK(AdLibView adLibView, Target target) {
        String[] lAdLibNetwork = target.getNetwork().split(Pattern.quote("|"));

        for (String network : lAdLibNetwork) {
            if (network.equalsIgnoreCase(AdNetwork.AD_MOB.toString())) {
                loadAdMob(adLibView);

            } else if (network.equalsIgnoreCase(AdNetwork.IN_MOBI.toString())) {
                loadInMobi(adLibView);

            } else if (network.equalsIgnoreCase(AdNetwork.CONVERSANT.toString())) {
                loadConversant(adLibView);

            } else if (network.equalsIgnoreCase(AdNetwork.APPLOVIN.toString())) {
                loadAppLovin(adLibView);

            } else if (network.equalsIgnoreCase(AdNetwork.TAP_IT.toString())) {
                loadTapIt(adLibView);

            } else if (network.equalsIgnoreCase(AdNetwork.START_APP.toString())) {
                loadStartApp(adLibView);

            }
        }
    }

    /**
     * Same dispatch as loadTargetSDK, but it calls the interstitial loaders.
     */
    private void loadTargetSDKInterstitial(AdLibInterstitialView adLibInterstitialView, Target target) {
        String[] lAdLibNetwork = target.getNetwork().split(Pattern.quote("|"));

        for (String network : lAdLibNetwork) {
            if (network.equalsIgnoreCase(AdNetwork.AD_MOB.toString())) {
                loadAdMobInterstitial(adLibInterstitialView);

            } else if (network.equalsIgnoreCase(AdNetwork.IN_MOBI.toString())) {
                loadInMobiInterstitial(adLibInterstitialView);

            } else if (network.equalsIgnoreCase(AdNetwork.CONVERSANT.toString())) {
                loadConversantInterstitial(adLibInterstitialView);

            } else if (network.equalsIgnoreCase(AdNetwork.APPLOVIN.toString())) {
                loadAppLovinInterstitial(adLibInterstitialView);

            } else if (network.equalsIgnoreCase(AdNetwork.TAP_IT.toString())) {
                loadTapItInterstitial(adLibInterstitialView);

            } else if (network.equalsIgnoreCase(AdNetwork.START_APP.toString())) {
                loadStartAppInterstitial(adLibInterstitialView);

            }
        }
    }

    private void loadAll(AdLibView adLibView) {
        // Removes a campaign id left by an earlier campaign load, so adapters do not report a
        // campaign that was not chosen.
        mExtras.remove("campaign_id");

        // The API loader is called first, and each loader catches its own errors, so a missing key
        // for one network does not stop the ones after it.
        loadApiNetwork(adLibView);
        loadAdMob(adLibView);
        loadInMobi(adLibView);
        loadConversant(adLibView);
        loadAppLovin(adLibView);
        loadTapIt(adLibView);
        loadStartApp(adLibView);
    }

    private void loadAllInterstitial(AdLibInterstitialView adLibInterstitialView) {
        mExtras.remove("campaign_id");

        loadApiNetworkInterstitial(adLibInterstitialView);
        loadAdMobInterstitial(adLibInterstitialView);
        loadInMobiInterstitial(adLibInterstitialView);
        loadConversantInterstitial(adLibInterstitialView);
        loadAppLovinInterstitial(adLibInterstitialView);
        loadTapItInterstitial(adLibInterstitialView);
        loadStartAppInterstitial(adLibInterstitialView);
    }

    // load AdMob Ad
    private void loadAdMob(AdLibView adLibView) {
        // Each SDK loader follows this pattern: parse the cached configuration, read the network's
        // id from values.ids under a "network|field" key, attach the shared extras, and hand the
        // object to the adapter. A missing key makes getString throw JSONException, and the catch
        // skips that network.
        try {
            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.AD_MOB.toString());
            JSONObject jsonRoot = new JSONObject(mCacheResponse);
            JSONObject objValues = jsonRoot.getJSONObject("values");
            JSONObject objIds = objValues.getJSONObject("ids");

            adNetworkObject.setKey(objIds.getString("AdMob|AdUnitId"));
            adNetworkObject.setAdNetwork(AdNetwork.AD_MOB);

            adNetworkObject.setExtras(mExtras);
            AdLibAdapter.handle(adLibView, adNetworkObject);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadAdMobInterstitial(AdLibInterstitialView adLibInterstitialView) {
        try {
            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.AD_MOB.toString());
            JSONObject jsonRoot = new JSONObject(mCacheResponse);
            JSONObject objectValues = jsonRoot.getJSONObject("values");
            JSONObject objectIds = objectValues.getJSONObject("ids");

            adNetworkObject.setKey(objectIds.getString("AdMob|AdUnitIdInterstitial"));
            adNetworkObject.setAdNetwork(AdNetwork.AD_MOB);

            adNetworkObject.setExtras(mExtras);
            AdLibInterstitialAdapter.handle(adLibInterstitialView, adNetworkObject);

        } catch (Throwable t) {
            // Interstitial loaders log a short message instead of a stack trace when their ids are
            // missing.
            Log.d(Util.TAG, "No ad unit ID found for AdMob.");
        }
    }

    private void loadInMobi(AdLibView adLibView) {
        try {
            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.IN_MOBI.toString());

            adNetworkObject.setAdNetwork(AdNetwork.IN_MOBI);

            JSONObject jsonRoot = new JSONObject(mCacheResponse);
            JSONObject objValues = jsonRoot.getJSONObject("values");
            JSONObject objIds = objValues.getJSONObject("ids");

            adNetworkObject.setKey(objIds.getString("InMobi|siteid"));
            adNetworkObject.setKey(objIds.getString("InMobi|accountId"));

            adNetworkObject.setExtras(mExtras);
            AdLibAdapter.handle(adLibView, adNetworkObject);

        } catch (Throwable e) {
            e.printStackTrace();

        }
    }

    private void loadInMobiInterstitial(AdLibInterstitialView adLibInterstitialView) {
        try {
            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.IN_MOBI.toString());
            adNetworkObject.setAdNetwork(AdNetwork.IN_MOBI);

            JSONObject objectRoot = new JSONObject(mCacheResponse);
            JSONObject objectValues = objectRoot.getJSONObject("values");
            JSONObject objectIds = objectValues.getJSONObject("ids");

            adNetworkObject.setKey(objectIds.getString("InMobi|siteid"));
            adNetworkObject.setKey(objectIds.getString("InMobi|accountId"));
            adNetworkObject.setKey(objectIds.getString("InMobi|placementIdInterstitial"));

            adNetworkObject.setExtras(mExtras);
            AdLibInterstitialAdapter.handle(adLibInterstitialView, adNetworkObject);

        } catch (Throwable t) {
            Log.d(Util.TAG, "No site ID/account ID/placementId found for InMobi.");
        }
    }

    /**
     * The API network needs no ids from the configuration, so this loader does not parse
     * mCacheResponse and runs even before the configuration has arrived.
     */
    private void loadApiNetwork(AdLibView adLibView) {
        try {
            AdNetworkObject adNetworkObject = new AdNetworkObject("AdLib");
            adNetworkObject.setAdNetwork(AdNetwork.API);

            adNetworkObject.setExtras(mExtras);
            AdLibAdapter.handle(adLibView, adNetworkObject);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadApiNetworkInterstitial(AdLibInterstitialView adLibInterstitialView) {
        try {
            AdNetworkObject adNetworkObject = new AdNetworkObject("AdLib");
            adNetworkObject.setAdNetwork(AdNetwork.API);

            adNetworkObject.setExtras(mExtras);
            AdLibInterstitialAdapter.handle(adLibInterstitialView, adNetworkObject);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadConversant(AdLibView adLibView) {
        try {
            JSONObject jsonRoot = new JSONObject(mCacheResponse);
            JSONObject objValues = jsonRoot.getJSONObject("values");
            JSONObject objIds = objValues.getJSONObject("ids");
            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.CONVERSANT.toString());

            adNetworkObject.setAdNetwork(AdNetwork.CONVERSANT);
            adNetworkObject.setExtras(mExtras);
            adNetworkObject.setKey(objIds.getString("Conversant|AppId"));
            AdLibAdapter.handle(adLibView, adNetworkObject);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadConversantInterstitial(AdLibInterstitialView adLibInterstitialView) {
        try {
            JSONObject objectRoot = new JSONObject(mCacheResponse);
            JSONObject objectValues = objectRoot.getJSONObject("values");
            JSONObject objectIds = objectValues.getJSONObject("ids");
            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.CONVERSANT.toString());

            adNetworkObject.setAdNetwork(AdNetwork.CONVERSANT);
            adNetworkObject.setExtras(mExtras);
            adNetworkObject.setKey(objectIds.getString("Conversant|AppId"));
            AdLibInterstitialAdapter.handle(adLibInterstitialView, adNetworkObject);

        } catch (Throwable t) {
            Log.d(Util.TAG, "No id found for Conversant");
        }
    }

    private void loadAppLovin(AdLibView adLibView) {
        try {
            JSONObject jsonRoot = new JSONObject(mCacheResponse);
            JSONObject objValues = jsonRoot.getJSONObject("values");
            JSONObject objIds = objValues.getJSONObject("ids");
            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.APPLOVIN.toString());

            adNetworkObject.setAdNetwork(AdNetwork.APPLOVIN);
            adNetworkObject.setExtras(mExtras);
            adNetworkObject.setKey(objIds.getString("AppLovin|SdkKey"));
            AdLibAdapter.handle(adLibView, adNetworkObject);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadAppLovinInterstitial(AdLibInterstitialView adLibInterstitialView) {
        try {
            JSONObject objectRoot = new JSONObject(mCacheResponse);
            JSONObject objectValues = objectRoot.getJSONObject("values");
            JSONObject objectIds = objectValues.getJSONObject("ids");
            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.APPLOVIN.toString());
            adNetworkObject.setAdNetwork(AdNetwork.APPLOVIN);

            adNetworkObject.setExtras(mExtras);
            adNetworkObject.setKey(objectIds.getString("AppLovin|SdkKey"));
            AdLibInterstitialAdapter.handle(adLibInterstitialView, adNetworkObject);

        } catch (Throwable t) {
            Log.d(Util.TAG, "No sdk key found for Conversant.");
        }
    }

    private void loadTapIt(AdLibView adLibView) {
        try {
            JSONObject jsonRoot = new JSONObject(mCacheResponse);
            JSONObject objValues = jsonRoot.getJSONObject("values");
            JSONObject objIds = objValues.getJSONObject("ids");
            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.TAP_IT.toString());

            adNetworkObject.setAdNetwork(AdNetwork.TAP_IT);
            adNetworkObject.setExtras(mExtras);
            adNetworkObject.setKey(objIds.getString("Phunware|ZoneID"));
            adNetworkObject.setKey(objIds.getString("Phunware|SiteID"));
            AdLibAdapter.handle(adLibView, adNetworkObject);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadTapItInterstitial(AdLibInterstitialView adLibInterstitialView) {
        try {
            JSONObject objectRoot = new JSONObject(mCacheResponse);
            JSONObject objectValues = objectRoot.getJSONObject("values");
            JSONObject objectIds = objectValues.getJSONObject("ids");

            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.TAP_IT.toString());
            adNetworkObject.setAdNetwork(AdNetwork.TAP_IT);

            adNetworkObject.setExtras(mExtras);
            adNetworkObject.setKey(objectIds.getString("Phunware|ZoneID"));
            adNetworkObject.setKey(objectIds.getString("Phunware|SiteID"));
            AdLibInterstitialAdapter.handle(adLibInterstitialView, adNetworkObject);

        } catch (Throwable t) {
            Log.d(Util.TAG, "No zone ID/site ID found for TapIt.");
        }
    }

    private void loadStartApp(AdLibView adLibView) {
        try {
            JSONObject jsonRoot = new JSONObject(mCacheResponse);
            JSONObject objValues = jsonRoot.getJSONObject("values");
            JSONObject objIds = objValues.getJSONObject("ids");

            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.START_APP.toString());
            adNetworkObject.setAdNetwork(AdNetwork.START_APP);
            adNetworkObject.setExtras(mExtras);
            adNetworkObject.setKey(objIds.getString("StartApp|AccountID"));
            // StartApp needs two ids; the second goes through setKey2.
            adNetworkObject.setKey2(objIds.getString("StartApp|AppID"));
            AdLibAdapter.handle(adLibView, adNetworkObject);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void loadStartAppInterstitial(AdLibInterstitialView adLibInterstitialView) {
        try {
            JSONObject objectRoot = new JSONObject(mCacheResponse);
            JSONObject objectValues = objectRoot.getJSONObject("values");
            JSONObject objectIds = objectValues.getJSONObject("ids");
            AdNetworkObject adNetworkObject = new AdNetworkObject(AdNetwork.START_APP.toString());

            adNetworkObject.setAdNetwork(AdNetwork.START_APP);
            adNetworkObject.setExtras(mExtras);
            adNetworkObject.setKey(objectIds.getString("StartApp|AccountID"));
            adNetworkObject.setKey2(objectIds.getString("StartApp|AppID"));
            AdLibInterstitialAdapter.handle(adLibInterstitialView, adNetworkObject);

        } catch (Throwable t) {
            Log.d(Util.TAG, "No account ID/app ID found for StartApp.");
        }
    }

    /**
     * Sends one asynchronous configuration request for mAppId. On success, the callback caches and
     * parses the body, adopts the server's app id, resolves the country, and starts the waiting
     * banner views through mLoadCallback. A failure leaves the cache empty, so the next init
     * retries.
     */
    private void loadServerInfo() throws IOException, ExecutionException, InterruptedException {
        Request request = new Request.Builder().url(ServerInfo.getUserInfo(mAppId)).build();

        // While a request is in flight, further calls build a request but do not send it.
        if (!mIsLoading) {
            mIsLoading = true;

            if (mClient == null) {
                mClient = new OkHttpClient();

            }

            // enqueue returns at once; both callbacks run on an OkHttp worker thread, not the UI
            // thread.
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // Resetting the flag lets a later init send a new request.
                    mIsLoading = false;
                    Log.e(Util.TAG, "Failed to get config info from AdLib server: " + e.toString());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    mIsLoading = false;
                    JSONObject obj = null;
                    // The body is cached before parsing, and dropped again if it is unreadable so
                    // that a later init fetches it anew.
                    mCacheResponse = response.body().string();

                    try {
                        obj = new JSONObject(mCacheResponse);
                        JSONObject objValues = obj.getJSONObject("values");
                        JSONObject objIds = objValues.getJSONObject("ids");

                        // The app id from the server replaces the one passed to init, and getAppId
                        // returns it from then on.
                        mAppId = objIds.getString("adlib|app_id");

                        try {
                            // get() blocks this callback thread until ReverseGeoTask has a result,
                            // so the waiting views start only after the country is known.
                            mCountry = new ReverseGeoTask().execute().get();

                            if (!TextUtils.isEmpty(mCountry)) {
                                // The country goes into the extras only when one was found, so
                                // adapters see no "country" key otherwise.
                                mExtras.putString("country", mCountry);

                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();

                        } catch (ExecutionException e) {
                            e.printStackTrace();

                        }

                        // Waiting views are started only after the configuration has parsed. On a
                        // JSON error, they stay registered until a later response succeeds.
                        mLoadCallback.load();

                    } catch (JSONException jException) {
                        mCacheResponse = null;
                        Log.e(Util.TAG, "No Ad Network values were returned for your App ID " + mAppId);
                    }
                }
            });
        }
    }

    /**
     * Removes a user attribute; targeting and later adapter calls no longer see it.
     */
    public void removeExtra(String key) {
        mExtras.remove(key);

    }

    /**
     * Values land in the shared bundle that userMatches and the adapters read. "lat" and "lon" are
     * read only when the configuration arrives, so they must be set before init to affect the
     * country.
     */
    public void putExtra(String key, String value) {
        mExtras.putString(key, value);

    }

    /**
     * Sets each registered view's refresh interval from its unit in the configuration, converting
     * seconds to milliseconds: a refresh of 30 becomes 30000. Views without a matching unit keep
     * their current rate.
     */
    private void setRefreshRate() {
        try {
            JSONObject obj = new JSONObject(mCacheResponse);
            JSONObject objValues = obj.getJSONObject("values");
            List<Unit> lUnits = Unit.parseUnitList(objValues.getJSONArray("units"));

            for (int i = 0; i < lUnits.size(); i++) {
                Unit unit = lUnits.get(i);
                AdLibView adLibView = getAdView(String.valueOf(unit.getId()));

                if (adLibView != null) {
                    long refresh = TimeUnit.SECONDS.toMillis(unit.getRefresh());

                    adLibView.setRefreshRate(refresh);

                }
            }
        } catch (JSONException jException) {
            // A parse error is printed, and every view keeps its current rate.
            jException.printStackTrace();

        }
    }

    /**
     * Returns the live bundle, so changes made through it affect targeting and every later adapter
     * call.
     */
    public Bundle getExtras() {
        return mExtras;

    }

    public void setListener(AdLibView adView, AdLibListener l) {
        adView.setListener(l);

    }

    public void setInterstitialListener(AdLibInterstitialView interstitialView, AdLibInterstitialListener l) {
        interstitialView.setListener(l);

    }

    public void forceNext(String jsonString) {
        // The payload is used by the next load of either kind, then cleared.
        mNextAd = jsonString;

    }

    /**
     * Hands the forced payload straight to an ApiAdapter for the API network, bypassing campaigns
     * and the configuration. Clearing mNextAd afterwards limits the payload to one load.
     */
    private void forceAd(AdLibView adLibView) {
        AdNetworkObject adNetworkObject = new AdNetworkObject("AdLib");
        adNetworkObject.setAdNetwork(AdNetwork.API);

        adNetworkObject.setExtras(mExtras);
        ApiAdapter adapter = new ApiAdapter(adLibView, adNetworkObject);

        adapter.configure(mNextAd);
        mNextAd = "";
    }

    private void forceInterstitialAd(AdLibInterstitialView adLibInterstitialView) {
        AdNetworkObject adNetworkObject = new AdNetworkObject("AdLib");
        adNetworkObject.setAdNetwork(AdNetwork.API);

        adNetworkObject.setExtras(mExtras);
        ApiInterstitialAdapter adapter = new ApiInterstitialAdapter(adLibInterstitialView, adNetworkObject);

        adapter.configure(mNextAd);
        mNextAd = "";
    }

    /**
     * Sets mStopped, which ends pending banner campaign steps, stops every registered banner view,
     * and forgets them. A view must go through loadNextAd again to be registered.
     */
    public void stop() {
        Log.d(Util.TAG, "Stop Timer and cancel campaign");
        mStopped = true;

        for (AdLibView adLibView : mAdViewList) {
            adLibView.stop();

        }

        mAdViewList.clear();
    }

    /**
     * Resolves the user's country name in the background. It uses "lat" and "lon" from mExtras
     * when both parse, first through the platform Geocoder if one is present, otherwise through a
     * maps lookup, and falls back to the SIM country. The result is compared with target geo
     * values in userMatches.
     */
    private class ReverseGeoTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String country = null;
            Double lat = null, lon = null;

            try {
                if (mExtras.containsKey("lat") && mExtras.containsKey("lon")) {
                    // If lat parses but lon does not, lon stays null, and the finally block takes
                    // the SIM route.
                    lat = Double.parseDouble(mExtras.getString("lat"));
                    lon = Double.parseDouble(mExtras.getString("lon"));

                }
            } catch (NumberFormatException e) {
                Log.e(Util.TAG, "Lat/Long format ERROR: LAT: +" + lat + " | LONG: " + lon);

            } finally {
                // use coordinates when available, otherwise fall back to the SIM country
                if (lat != null && lon != null) {
                    if (Geocoder.isPresent()) {
                        country = Util.getCountryFromGeocoder(mContext, lat, lon);
                        Log.d(Util.TAG, "retrieved Geocoder country: " + country);

                    } else {
                        country = Util.getCountryNameFromMapsApi(lat, lon);
                        Log.d(Util.TAG, "retrieved MAPS API country: " + country);

                    }
                } else {
                    String countryCode = Util.getSimCountryCode(mContext);

                    if (countryCode != null) {
                        // The SIM country code is turned into a display name in the default
                        // locale, so with an English locale "DE" becomes "Germany", the same form
                        // the geo comparison expects.
                        country = new Locale("", countryCode).getDisplayCountry();
                        Log.d(Util.TAG, "retrieved SIM country: " + country);

                    }
                }
            }

            return country;
        }
    }

    /**
     * One delayed banner step posted by loadCampaignAd, carrying the view, the campaign and the
     * step index.
     */
    private class LoadPriorityAd implements Runnable {
        private int priority;
        private Campaign campaign;
        private AdLibView adLibView;

        public LoadPriorityAd(AdLibView adLibView, Campaign campaign, int priority) {
            this.campaign = campaign;
            this.priority = priority;
            this.adLibView = adLibView;

        }

        @Override
        public void run() {
            List<Integer> lPriorities = campaign.getPrioritiesList();

            // A step is skipped entirely once the view shows an ad, so slower steps cannot replace
            // an ad that is already showing, and once stop() has set mStopped.
            if (adLibView != null && !adLibView.hasAd() && !mStopped && priority < lPriorities.size()) {
                int targetPriority = lPriorities.get(priority);

                // Every matching target at or below this step's priority is loaded, not just the
                // new ones. With priorities [1, 3], a target of priority 1 is loaded at both
                // steps.
                for (Target target : campaign.getTargets()) {
                    if (target.getPriority() <= targetPriority) {
                        if (userMatches(target)) {
                            loadTargetSDK(adLibView, target);
                        }
                    }
                }

                // The next step is scheduled whether or not the loaders produced an ad;
                // loadCampaignAd and the hasAd check end the chain once one has.
                loadCampaignAd(adLibView, campaign, priority + 1);
            }
        }
    }

    /**
     * One delayed interstitial step posted by loadCampaignInterstitialAd.
     */
    private class LoadPriorityInterstitialAd implements Runnable {
        private int priority;
        private Campaign campaign;
        private AdLibInterstitialView adLibInterstitialView;

        public LoadPriorityInterstitialAd(AdLibInterstitialView adLibInterstitialView, Campaign campaign, int priority) {
            this.campaign = campaign;
            this.priority = priority;
            this.adLibInterstitialView = adLibInterstitialView;

        }

        @Override
        public void run() {
            List<Integer> lPriorities = campaign.getPrioritiesList();

            if (adLibInterstitialView != null && !adLibInterstitialView.hasAd() && priority < lPriorities.size()) {
                int targetPriority = lPriorities.get(priority);

                for (Target target : campaign.getTargets()) {
                    // Each step loads at most one target: the first whose priority is at most this
                    // step's and that matches the user. It then sets mCurrentPriority to the next
                    // step, wrapping to 0 after the last one, so with 3 priorities a run at step 2
                    // sets it to 0. Unlike the banner runnable, it posts no further step.
                    if (target.getPriority() <= targetPriority && userMatches(target)) {
                        loadTargetSDKInterstitial(adLibInterstitialView, target);
                        mCurrentPriority = ((priority + 1) == lPriorities.size()) ? 0 : priority + 1;

                        return;
                    }
                }
            }
        }
    }

    private class LoadAdCallback {
        /**
         * Banner views waiting for the configuration, kept without duplicates in registration
         * order.
         */
        private List<AdLibView> waitList = new ArrayList<AdLibView>();

        // Synchronized, as views register on the UI thread and load runs on OkHttp's.
        public synchronized void register(AdLibView adLibView) {
            if (!waitList.contains(adLibView))
                waitList.add(adLibView);
        }

        public synchronized void load() {
            setRefreshRate();
            // Views are started in the order they were registered, then let go.
            for (AdLibView adLibView : waitList) {
                adLibView.startLoading();

            }
            waitList.clear();
        }
    }
}
