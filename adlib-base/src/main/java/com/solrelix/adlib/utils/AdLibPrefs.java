/*
 * Stores and reads one value, the time of the last ad request, in the app's private shared
 * preferences. A null context makes setting do nothing and reading return 0.
 */
package com.solrelix.adlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AdLibPrefs {

    private static final String PREFS = "AD_LIB_PREFS";
    private static final String LAST_AD_REQUEST_TIME_PREF = "LAST_AD_REQUEST_TIME_PREF";

    private AdLibPrefs() {
    }

    /**
     * apply writes asynchronously. The shown caller passes SystemClock.elapsedRealtime, which
     * counts from boot, so stored values compare only within one boot.
     */
    public static void setLastTime(Context context, long time) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            preferences.edit().putLong(LAST_AD_REQUEST_TIME_PREF, time).apply();
        }
    }

    public static long getLastAdRequestTime(Context context) {
        long time = 0;
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    PREFS, Context.MODE_PRIVATE);
            time = preferences.getLong(LAST_AD_REQUEST_TIME_PREF, 0);
        }
        return time;
    }
}
