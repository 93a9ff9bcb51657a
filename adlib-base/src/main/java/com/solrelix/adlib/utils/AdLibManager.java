/*
 * Singleton that fetches an app's ad configuration from the ad server, caches the raw JSON, and
 * uses it to fill AdLibView slots from several ad networks. init starts the asynchronous fetch.
 * Views that ask for ads before the fetch finishes wait in LoadAdCallback and have startLoading
 * called when the response arrives; later views start at once. On each load, a campaign whose
 * targets match the user's extras is picked for the view's unit, and its networks are tried in
 * timed priority steps through LoadPriorityAd. With no campaign, every network is requested
 * together. The shared mExtras bundle carries user data, country and campaign id into each network
 * object, and stop ends pending steps.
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
import com.solrelix.adlib.adapters.ApiAdapter;
import com.solrelix.adlib.listeners.AdLibListener;
import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.model.Campaign;
import com.solrelix.adlib.model.Target;
import com.solrelix.adlib.model.Unit;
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

public class AdLibManager {

    /**
     * Lazily created by getInstance, so every caller shares one manager and its cached config.
     */
    private static AdLibManager sInstance;

    private Context mContext;
    private String mAppId;
    private LoadAdCallback mLoadCallback;
    /**
     * User data for targeting and requests, such as age, gender, lat and lon from putExtra, plus
     * the country and campaign_id set here; handed to each AdNetworkObject.
     */
    private Bundle mExtras;
    /**
     * Views registered through loadNextAd and cleared by stop; getAdView and setRefreshRate search
     * it by unit id.
     */
    private List<AdLibView> mAdViewList = new ArrayList<>();
    /**
     * Raw JSON body of the config response. Empty or null means it is not loaded yet, which makes
     * init fetch and loadNextAd queue the view.
     */
    private String mCacheResponse;
    /**
     * Country name from ReverseGeoTask, null until the config has arrived; compared with each
     * target's geo.
     */
    private String mCountry;
    private OkHttpClient mClient;
    /**
     * Set while a config request is in flight, so repeated init calls don't start a second one.
     */
    private boolean mIsLoading;
    /**
     * Set by stop and checked by loadCampaignAd and LoadPriorityAd, so pending priority steps end.
     */
    private boolean mStopped;
    /**
     * Campaign picked by the last loadAd, or null when all networks were requested.
     */
    private Campaign mCampaign = null;
    /**
     * JSON ad set by forceNext. When it is non-empty, the next loadAd shows it instead of choosing
     * networks, then clears it.
     */
    private String mNextAd = "";

    protected AdLibManager() {
        mClient = new OkHttpClient();
        mExtras = new Bundle();
        mLoadCallback = new LoadAdCallback();
    }

    /**
     * Synchronized so that two threads calling it first can't create two managers.
     */
    public synchronized static AdLibManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdLibManager();
        }
        return sInstance;
    }

    /**
     * Stores the app id and context, and starts the config fetch unless a response is already
     * cached; the id is later replaced by the one in the response.
     */
    public void init(Context context, String appId) {
        mAppId = appId;
        mStopped = false;
        mContext = context;
        try {
            if (TextUtils.isEmpty(mCacheResponse)) {
                loadServerInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each view once, however often loadNextAd is called for it.
     */
    private void addView(AdLibView adView) {
        if (!mAdViewList.contains(adView)) {
            mAdViewList.add(adView);
        }
    }

    public String getAppId() {
        return mAppId;
    }

    /**
     * Clears the stopped flag because a new request follows stop. Before the config is cached, the
     * view only waits in LoadAdCallback; afterwards, refresh rates are set from the cached units
     * and the view starts loading at once.
     */
    public void loadNextAd(AdLibView adView) {
        mStopped = false;
        addView(adView);
        if (TextUtils.isEmpty(mCacheResponse)) {
            mLoadCallback.register(adView);
        } else {
            setRefreshRate();
            adView.startLoading();
        }
    }

    /**
     * Returns the first registered view whose ad unit equals unitId ignoring case, or null.
     */
    private AdLibView getAdView(String unitId) {
        Log.d(Util.TAG, "VIEWS: " + mAdViewList.size());
        for (AdLibView adView : mAdViewList) {
            if (adView.getAdUnit().equalsIgnoreCase(unitId)) {
                return adView;
            }
        }
        return null;

    }

    /**
     * Runs on the view's activity UI thread, since it removes child views and the Handler created
     * in loadCampaignAd needs a thread with a Looper.
     */
    public void loadAd(final AdLibView adView) {
        adView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adView.removeAllViews();
                try {
                    // A forced ad takes precedence over campaign selection. Otherwise the request
                    // time is stored and a campaign is looked for, falling back to all networks.
                    if (TextUtils.isEmpty(mNextAd)) {
                        mCampaign = null;
                        AdLibPrefs.setLastTime(adView.getActivity(), SystemClock.elapsedRealtime());
                        mCampaign = checkCampaignAd(adView);
                        if (mCampaign == null) {
                            Log.d(Util.TAG, "No campaign found.");
                            loadAll(adView);
                        } else {
                            Log.d(Util.TAG, "Campaign found");
                            loadCampaignAd(adView, mCampaign, 0);
                        }
                    } else {
                        forceAd(adView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public Campaign getCurrentCampaign() {
        return mCampaign;
    }

    /**
     * Returns a random active campaign of the view's unit that has at least one target matching
     * the user. Returns null when no extras are set, no campaign qualifies or the config can't be
     * parsed. Example: three active campaigns, two with a matching target, yield one of those two
     * with even odds.
     */
    private Campaign checkCampaignAd(AdLibView adView) {
        if (mExtras.isEmpty()) {
            Log.d(Util.TAG, "No campaign data.");
            return null;
        }

        try {
            JSONObject adLibObj = new JSONObject(mCacheResponse);
            JSONObject valuesObj = adLibObj.getJSONObject("values");
            List<Unit> units = Unit.parseUnitList(valuesObj.getJSONArray("units"));
            Unit unit = null;
            // Stops at the unit whose id matches the view's ad unit string.
            for (int i = 0; i < units.size(); i++) {
                unit = units.get(i);
                if (adView.getAdUnit().equalsIgnoreCase(String.valueOf(unit.getId()))) {
                    break;
                }
            }

            if (unit != null) {
                ArrayList<Campaign> list = new ArrayList<>();
                if (unit.getCampaigns() != null && !unit.getCampaigns().isEmpty()) {
                    boolean valid;
                    for (Campaign campaign : unit.getCampaigns()) {
                        valid = false;
                        // A campaign qualifies when it is active and any one of its targets
                        // matches.
                        if (campaign.isActive()) {
                            for (Target target : campaign.getTargets()) {
                                if (userMatches(target)) {
                                    valid = true;
                                    break;
                                }
                            }
                            if (valid) {
                                list.add(campaign);
                            }
                        }
                    }
                }

                if (list.size() > 0) {
                    Collections.shuffle(list);
                    return list.get(0);
                }
            }

        } catch (JSONException e) {
            Log.e(Util.TAG, e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Each criterion is checked only when the target sets it and the user value is known. A
     * missing extra, an age that is not digits or an unknown country counts as a match. An upper
     * age bound of 0 sets no limit.
     */
    private boolean userMatches(Target target) {
        if ((target.getAgeFrom() > 0 || target.getAgeTo() > 0) && mExtras.getString("age", "").matches("\\d+")) {
            int actualAge = Integer.valueOf(mExtras.getString("age"));
            // Bounds are inclusive. Example: ageFrom 18, ageTo 0 and age "40" passes, while
            // ageFrom 18 and age "16" fails.
            if (actualAge < target.getAgeFrom() || (target.getAgeTo() > 0 && actualAge > target.getAgeTo())) {
                return false;
            }
        }

        // An empty target gender or "all" accepts everyone; otherwise a stored gender must equal
        // it, ignoring case.
        if (!TextUtils.isEmpty(target.getGender())
                && !target.getGender().equalsIgnoreCase("all")
                && mExtras.containsKey("gender")) {
            if (!mExtras.getString("gender").equalsIgnoreCase(target.getGender())) {
                return false;
            }
        }

        // Compared with mCountry, the name resolved by ReverseGeoTask, not with the country extra.
        if ((target.getGeo() != null && target.getGeo().trim().length() > 0) &&
                (mCountry != null && !mCountry.equalsIgnoreCase(target.getGeo()))) {
            return false;
        }
        return true;
    }

    /**
     * Runs one priority step. It records the campaign id in the extras, requests the API network
     * when a target up to this step's priority allows it, then schedules LoadPriorityAd after the
     * campaign timeout to load SDK networks and move on. Example: priorities [1, 2] and timeout
     * 3000 give API at 0 ms, SDKs of priority ≤1 and API for ≤2 at 3000 ms, SDKs of priority ≤2 at
     * 6000 ms, and an empty last step at 9000 ms.
     */
    private void loadCampaignAd(AdLibView adView, Campaign campaign, int priority) {
        // A filled view or a stop ends the chain here, so no further steps are posted.
        if (adView.hasAd() || mStopped) {
            return;
        }
        Log.d(Util.TAG, "Current priority: " + priority);
        mExtras.putString("campaign_id", String.valueOf(campaign.getId()));
        List<Integer> lPriorities = campaign.getPrioritiesList();
        if (priority < lPriorities.size()) {
            int targetPriority = lPriorities.get(priority);
            if (checkApiPriority(campaign, targetPriority)) {
                loadApiNetwork(adView);
            }
        }
        // Posted even past the last priority; LoadPriorityAd then returns without work, ending the
        // chain.
        new Handler().postDelayed(new LoadPriorityAd(adView, campaign, priority), campaign.getTimeout());
    }

    /**
     * True when a matching target with priority at most the given one lists a network containing
     * "server" (the API name) or exactly "Default". Targets are cumulative, so lower-priority
     * targets count again at later steps. Example: network "AdMob|Default" gives true.
     */
    private boolean checkApiPriority(Campaign campaign, int priority) {
        String[] networks;
        for (Target target : campaign.getTargets()) {
            if (target.getPriority() <= priority) {
                if (userMatches(target)) {
                    // Pattern.quote is needed because split takes a regex, and a bare | would
                    // split between every character.
                    networks = target.getNetwork().split(Pattern.quote("|"));
                    for (String network : networks) {
                        if (network.toLowerCase().contains(AdNetwork.API.toString().toLowerCase())
                                || network.equalsIgnoreCase("Default")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each name in the |-separated list that equals a network's name loads that network. Other
     * names, such as the API or "Default", do nothing here; the API is requested in
     * loadCampaignAd.
     */
    private void loadTargetSDK(AdLibView adLibView, Target target) {
        String[] networks = target.getNetwork().split(Pattern.quote("|"));
        for (String network : networks) {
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
     * With no campaign, campaign_id is removed so requests aren't tagged with an earlier campaign,
     * and every network is asked at once. Each loader catches its own errors, so one failure
     * doesn't stop the rest.
     */
    private void loadAll(AdLibView adView) {
        mExtras.remove("campaign_id");
        loadApiNetwork(adView);
        loadAdMob(adView);
        loadInMobi(adView);
        loadConversant(adView);
        loadAppLovin(adView);
        loadTapIt(adView);
        loadStartApp(adView);
    }

    /**
     * Each SDK loader reparses the cached config and reads its key from values.ids under a
     * "Network|Field" name. A missing key throws JSONException, which is caught and skips only
     * that network.
     */
    private void loadAdMob(AdLibView adView) {
        try {
            AdNetworkObject network = new AdNetworkObject(AdNetwork.AD_MOB.toString());
            JSONObject adLibObj = new JSONObject(mCacheResponse);
            JSONObject valuesObj = adLibObj.getJSONObject("values");
            JSONObject idObj = valuesObj.getJSONObject("ids");
            network.setKey(idObj.getString("AdMob|AdUnitId"));
            network.setAdNetwork(AdNetwork.AD_MOB);
            network.setExtras(mExtras);
            AdLibAdapter.handle(adView, network);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadInMobi(AdLibView adView) {
        try {
            AdNetworkObject network = new AdNetworkObject(AdNetwork.IN_MOBI.toString());
            network.setAdNetwork(AdNetwork.IN_MOBI);
            JSONObject adLibObj = new JSONObject(mCacheResponse);
            JSONObject valuesObj = adLibObj.getJSONObject("values");
            JSONObject idObj = valuesObj.getJSONObject("ids");
            network.setKey(idObj.getString("InMobi|siteid"));
            network.setExtras(mExtras);
            AdLibAdapter.handle(adView, network);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The API network takes no key from the config.
     */
    private void loadApiNetwork(AdLibView adView) {
        try {
            AdNetworkObject network = new AdNetworkObject("AdLib");
            network.setAdNetwork(AdNetwork.API);
            network.setExtras(mExtras);
            AdLibAdapter.handle(adView, network);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadConversant(AdLibView adView) {
        try {
            JSONObject baseObj = new JSONObject(mCacheResponse);
            JSONObject valuesObj = baseObj.getJSONObject("values");
            JSONObject idsObj = valuesObj.getJSONObject("ids");
            AdNetworkObject network = new AdNetworkObject(AdNetwork.CONVERSANT.toString());
            network.setAdNetwork(AdNetwork.CONVERSANT);
            network.setExtras(mExtras);
            network.setKey(idsObj.getString("Conversant|AppId"));
            AdLibAdapter.handle(adView, network);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadAppLovin(AdLibView adView) {
        try {
            JSONObject baseObj = new JSONObject(mCacheResponse);
            JSONObject valuesObj = baseObj.getJSONObject("values");
            JSONObject idsObj = valuesObj.getJSONObject("ids");
            AdNetworkObject network = new AdNetworkObject(AdNetwork.APPLOVIN.toString());
            network.setAdNetwork(AdNetwork.APPLOVIN);
            network.setExtras(mExtras);
            network.setKey(idsObj.getString("AppLovin|SdkKey"));
            AdLibAdapter.handle(adView, network);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void loadTapIt(AdLibView adView) {
        try {
            JSONObject baseObj = new JSONObject(mCacheResponse);
            JSONObject valuesObj = baseObj.getJSONObject("values");
            JSONObject idsObj = valuesObj.getJSONObject("ids");
            AdNetworkObject network = new AdNetworkObject(AdNetwork.TAP_IT.toString());
            network.setAdNetwork(AdNetwork.TAP_IT);
            network.setExtras(mExtras);
            network.setKey(idsObj.getString("Phunware|ZoneID"));
            AdLibAdapter.handle(adView, network);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * StartApp needs two ids: the account as key and the app as key2.
     */
    private void loadStartApp(AdLibView adView) {
        try {
            JSONObject baseObj = new JSONObject(mCacheResponse);
            JSONObject valuesObj = baseObj.getJSONObject("values");
            JSONObject idsObj = valuesObj.getJSONObject("ids");
            AdNetworkObject network = new AdNetworkObject(AdNetwork.START_APP.toString());
            network.setAdNetwork(AdNetwork.START_APP);
            network.setExtras(mExtras);
            network.setKey(idsObj.getString("StartApp|AccountID"));
            network.setKey2(idsObj.getString("StartApp|AppID"));
            AdLibAdapter.handle(adView, network);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the config for mAppId, one request at a time. On success, it caches the body, takes
     * the app id from values.ids, resolves the country, then starts the views that waited. On
     * failure nothing is cached, so the next init tries again.
     */
    private void loadServerInfo() throws IOException, ExecutionException, InterruptedException {
        Request req = new Request.Builder()
                .url(ServerInfo.getUserInfo(mAppId))
                .build();

        if (!mIsLoading) {
            mIsLoading = true;
            mClient.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    mIsLoading = false;
                    Log.e(Util.TAG, "Failed to get config info from AdLib server");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    mIsLoading = false;
                    // Cached before parsing, and dropped again if it is unreadable so that a later
                    // init fetches it anew.
                    mCacheResponse = response.body().string();
                    JSONObject adLibObj = null;
                    try {
                        adLibObj = new JSONObject(mCacheResponse);
                        JSONObject valuesObj = adLibObj.getJSONObject("values");
                        JSONObject idsObj = valuesObj.getJSONObject("ids");
                        mAppId = idsObj.getString("adlib|app_id");
                        try {
                            // Need to wait for the country name
                            mCountry = new ReverseGeoTask().execute().get();
                            if (!TextUtils.isEmpty(mCountry)) {
                                mExtras.putString("country", mCountry);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        // Reached only after the blocking country lookup has finished or failed,
                        // so waiting views start with the country extra set whenever one was
                        // found.
                        mLoadCallback.load();
                    } catch (JSONException e) {
                        mCacheResponse = null;
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void removeExtra(String key) {
        mExtras.remove(key);
    }

    /**
     * Read by userMatches, where age must be digits and gender is compared ignoring case; lat and
     * lon feed ReverseGeoTask when the config loads.
     */
    public void putExtra(String key, String value) {
        mExtras.putString(key, value);
    }

    /**
     * Converts each unit's refresh seconds to milliseconds for the registered view of that unit,
     * so 30 becomes 30000. Units with no registered view are skipped.
     */
    private void setRefreshRate() {
        try {
            JSONObject adLibObj = new JSONObject(mCacheResponse);
            JSONObject valuesObj = adLibObj.getJSONObject("values");
            List<Unit> units = Unit.parseUnitList(valuesObj.getJSONArray("units"));
            for (int i = 0; i < units.size(); i++) {
                Unit unit = units.get(i);
                AdLibView adView = getAdView(String.valueOf(unit.getId()));
                if (adView != null) {
                    long millis = TimeUnit.SECONDS.toMillis(unit.getRefresh());
                    adView.setRefreshRate(millis);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same bundle the manager uses, so changes made through it affect later requests.
     */
    public Bundle getExtras() {
        return mExtras;
    }

    public void setListener(AdLibView adView, AdLibListener listener) {
        adView.setListener(listener);
    }

    /**
     * Queues one ad as JSON; the next loadAd shows it through ApiAdapter instead of selecting
     * networks.
     */
    public void forceNext(String jsonStr) {
        mNextAd = jsonStr;
    }

    /**
     * Clears mNextAd after use, so exactly one load is forced.
     */
    private void forceAd(AdLibView adView) {
        AdNetworkObject network = new AdNetworkObject("AdLib");
        network.setAdNetwork(AdNetwork.API);
        network.setExtras(mExtras);
        ApiAdapter adapter = new ApiAdapter(adView, network);
        adapter.configure(mNextAd);
        mNextAd = "";
    }

    /**
     * Sets the flag that ends pending priority steps, stops each view and forgets it. A later
     * loadNextAd clears the flag and registers views again.
     */
    public void stop() {
        Log.d(Util.TAG, "Stop Timer and cancel campaign");
        mStopped = true;
        for (AdLibView adView : mAdViewList) {
            adView.stop();
        }
        mAdViewList.clear();
    }

    /**
     * One delayed priority step: loads the SDK networks of matching targets up to this step's
     * priority, then calls loadCampaignAd for the next step.
     */
    private class LoadPriorityAd implements Runnable {

        private int priority;
        private Campaign campaign;
        private AdLibView adView;

        public LoadPriorityAd(AdLibView adView, Campaign campaign, int priority) {
            this.campaign = campaign;
            this.priority = priority;
            this.adView = adView;
        }

        @Override
        public void run() {
            List<Integer> lPriorities = campaign.getPrioritiesList();
            // Rechecked because the view may have been filled, or stop called, during the delay.
            if (adView == null || adView.hasAd() || mStopped) {
                return;
            }
            if (priority < lPriorities.size()) {
                int targetPriority = lPriorities.get(priority);
                for (Target target : campaign.getTargets()) {
                    if (target.getPriority() <= targetPriority) {
                        if (userMatches(target)) {
                            loadTargetSDK(adView, target);
                        }
                    }
                }
                loadCampaignAd(adView, campaign, priority + 1);
            }
        }
    }

    // Resolves the user's country from the lat/lon extras, falling back to the SIM country
    private class ReverseGeoTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            Double lat = null, lon = null;
            String country = null;
            try {
                if (mExtras.containsKey("lat") && mExtras.containsKey("lon")) {
                    lat = Double.parseDouble(mExtras.getString("lat"));
                    lon = Double.parseDouble(mExtras.getString("lon"));
                }
            } catch (NumberFormatException e) {
                Log.e(Util.TAG, "Lat/Long format ERROR: LAT: +" + lat + " | LONG: " + lon);
            } finally {
                if (lat != null && lon != null) {
                    if (Geocoder.isPresent()) {
                        country = Util.getCountryFromGeocoder(mContext, lat, lon);
                        Log.d(Util.TAG, "retrieved Geocoder country: " + country);
                    } else {
                        country = Util.getCountryNameFromMapsApi(lat, lon);
                        Log.d(Util.TAG, "retrieved MAPS API country: " + country);
                    }
                } else {
                    String simCC = Util.getSimCountryCode(mContext);
                    if (simCC != null) {
                        // Turns the SIM's country code into the country's display name in the
                        // default locale.
                        country = new Locale("", simCC).getDisplayCountry();
                        Log.d(Util.TAG, "retrieved SIM country: " + country);
                    }
                }
            }

            return country;
        }
    }

    /**
     * Holds views that asked for ads before the config arrived, and starts them once it does.
     */
    private class LoadAdCallback {

        private List<AdLibView> waitList;

        public LoadAdCallback() {
            waitList = new ArrayList<>();
        }

        // Synchronized, as views register on the UI thread and load runs on OkHttp's. Each view
        // waits once and is let go once started.
        public synchronized void register(AdLibView adView) {
            if (!waitList.contains(adView)) {
                waitList.add(adView);
            }
        }

        /**
         * Refresh rates are set first, so each view starts with its unit's interval.
         */
        public synchronized void load() {
            setRefreshRate();
            for (AdLibView adLibView : waitList) {
                adLibView.startLoading();
            }
            waitList.clear();
        }
    }
}
