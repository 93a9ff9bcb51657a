// Stand-in for the StartApp SDK, not the real one: only the members AdLib calls.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;

public final class StartAppSDK {
    private static final StartAppSDK INSTANCE = new StartAppSDK();

    private static String sAppId;

    private StartAppSDK() {
    }

    public static void init(Context context, String developerId, String appId, boolean returnAds) {
        sAppId = appId;
    }

    /** The app id given to init; ads load only with a non-empty one. */
    public static String getAppId() {
        return sAppId;
    }

    public static StartAppSDK getInstance() {
        return INSTANCE;
    }

    /** Nothing to pause: the stand-in keeps no work running between loads. */
    public void onActivityStopped(Activity activity) {
    }
}
