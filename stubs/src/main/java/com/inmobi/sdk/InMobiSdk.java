// Stand-in for the InMobi SDK, not the real one: only the members AdLib calls.
package com.inmobi.sdk;

import android.content.Context;

/** The stand-in serves no targeted ads, so targeting is not kept. */
public final class InMobiSdk {
    public enum LogLevel { DEBUG }

    public enum Gender { FEMALE, MALE }

    private static String sAccountId;

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId) {
        sAccountId = accountId;
    }

    /** The account id given to init; ads load only with a non-empty one. */
    public static String getAccountId() {
        return sAccountId;
    }

    public static void setLogLevel(LogLevel level) {
    }

    public static void setAge(int age) {
    }

    public static void setGender(Gender gender) {
    }

    public static void setIncome(int income) {
    }

    public static void setPostalCode(String postalCode) {
    }
}
