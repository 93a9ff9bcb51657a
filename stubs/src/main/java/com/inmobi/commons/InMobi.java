// Stand-in for the older InMobi SDK, not the real one: only the members AdLib calls.
package com.inmobi.commons;

import android.content.Context;
import android.location.Location;

/** The stand-in serves no targeted ads, so neither the app id nor targeting is kept. */
public final class InMobi {
    public enum LOG_LEVEL { DEBUG }

    private InMobi() {
    }

    public static void initialize(Context context, String appId) {
    }

    public static void setLogLevel(LOG_LEVEL level) {
    }

    public static void setAge(int age) {
    }

    public static void setGender(GenderType gender) {
    }

    public static void setIncome(int income) {
    }

    public static void setPostalCode(String postalCode) {
    }

    public static void setCurrentLocation(Location location) {
    }
}
