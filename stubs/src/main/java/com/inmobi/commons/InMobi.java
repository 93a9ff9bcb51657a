// Stand-in for the older InMobi SDK, not the real one: only the members AdLib calls.
package com.inmobi.commons;

import android.content.Context;
import android.location.Location;

public final class InMobi {
    public enum LOG_LEVEL { DEBUG }

    private static String sAppId;
    private static Integer sAge;
    private static GenderType sGender;
    private static Integer sIncome;
    private static String sPostalCode;
    private static Location sLocation;

    private InMobi() {
    }

    public static void initialize(Context context, String appId) {
        sAppId = appId;
    }

    public static void setLogLevel(LOG_LEVEL level) {
    }

    public static void setAge(int age) {
        sAge = age;
    }

    public static void setGender(GenderType gender) {
        sGender = gender;
    }

    public static void setIncome(int income) {
        sIncome = income;
    }

    public static void setPostalCode(String postalCode) {
        sPostalCode = postalCode;
    }

    public static void setCurrentLocation(Location location) {
        sLocation = location;
    }
}
