// Stand-in for the AppLovin SDK, not the real one: only the members AdLib calls.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class AppLovinSdk {
    private static final Map<String, AppLovinSdk> INSTANCES = new HashMap<String, AppLovinSdk>();

    private final AppLovinAdService mAdService;

    private AppLovinSdk(String sdkKey) {
        mAdService = new AppLovinAdService(sdkKey);
    }

    /** One instance per SDK key; the settings may be null. */
    public static synchronized AppLovinSdk getInstance(String sdkKey, Object settings, Context context) {
        AppLovinSdk sdk = INSTANCES.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(sdkKey);
            INSTANCES.put(sdkKey, sdk);
        }
        return sdk;
    }

    public AppLovinAdService getAdService() {
        return mAdService;
    }
}
