// Stand-in for the InMobi SDK, not the real one: only the members AdLib calls.
package com.inmobi.sdk;

import android.content.Context;

public final class InMobiSdk {
    public enum LogLevel { DEBUG }

    public enum Gender { FEMALE, MALE }

    private static String sAccountId;
    private static Integer sAge;
    private static Gender sGender;
    private static Integer sIncome;
    private static String sPostalCode;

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
        sAge = age;
    }

    public static void setGender(Gender gender) {
        sGender = gender;
    }

    public static void setIncome(int income) {
        sIncome = income;
    }

    public static void setPostalCode(String postalCode) {
        sPostalCode = postalCode;
    }
}
