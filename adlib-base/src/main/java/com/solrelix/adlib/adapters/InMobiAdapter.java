/*
 * Shows an InMobi banner inside an AdLibView. handle() first checks the active flag and the
 * layout. It then initialises the SDK with the network key, passes the demographic and location
 * extras through setup(), and builds one banner sized by getOptimalSlotSize before requesting it.
 * The listener adds the banner to the layout only when a request succeeds, and records a click on
 * interaction. stop() halts loading of any banner that handle() created.
 */
package com.solrelix.adlib.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.solrelix.adlib.model.AdNetworkObject;
import com.solrelix.adlib.utils.Util;
import com.solrelix.adlib.views.AdLibView;
import com.inmobi.commons.GenderType;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.Map;

public class InMobiAdapter extends AdLibAdapter {
    /**
     * Stays null until handle() gets past its checks, which is why stop() tests it before use.
     */
    IMBanner imbanner;

    public InMobiAdapter(AdLibView layout, AdNetworkObject adNetwork) {
        super(layout, adNetwork);
    }

    @Override
    public void handle() {
        if (!isActive()) return;

        final AdLibView layout = layoutRef.get();
        if (layout == null) return;
        // The SDK gets the key and the targeting values before the IMBanner is created and loaded.
        InMobi.initialize(layout.getContext(), mAdNetwork.getKey());
        InMobi.setLogLevel(InMobi.LOG_LEVEL.DEBUG);
        setup();

        imbanner = new IMBanner(layout.getActivity(), mAdNetwork.getKey(), getOptimalSlotSize(layout.getActivity()));
        imbanner.setIMBannerListener(new IMBannerListener() {
            @Override
            public void onBannerRequestFailed(IMBanner imBanner, IMErrorCode imErrorCode) {
                Log.d(Util.TAG, "InMobi failed to load errorCode=" + imErrorCode.toString());
            }

            @Override
            public void onBannerRequestSucceeded(IMBanner imBanner) {
                Log.d(Util.TAG, "InMobi Banner Loaded");
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The view is added only here, so a failed request leaves the layout untouched.
                loadViewIntoLayout(imbanner, params);
            }

            @Override
            public void onShowBannerScreen(IMBanner imBanner) {
            }

            @Override
            public void onDismissBannerScreen(IMBanner imBanner) {

            }

            @Override
            public void onLeaveApplication(IMBanner imBanner) {

            }

            @Override
            public void onBannerInteraction(IMBanner imBanner, Map<String, String> map) {
                Log.d(Util.TAG, "InMobi Banner clicked");
                recordClick();
            }
        });
        imbanner.setRefreshInterval(-1);
        // Sends the request; the result arrives later through the listener set above.
        imbanner.loadBanner();
    }

    /**
     * Copies optional targeting values from the network extras into the SDK and skips any key that
     * is absent.
     */
    private void setup() {
        // get extras
        Bundle extras = mAdNetwork.getExtras();
        // Age and income are passed on only when they are digits.
        if (extras.getString("age", "").matches("\\d+"))
            InMobi.setAge(Integer.valueOf(extras.getString("age")));

        if (extras.containsKey("gender")) {
            String gender = extras.getString("gender");
            // Any value starting with f or F, such as "Female", sets female; every other value,
            // including an empty one, sets male.
            if (gender.toLowerCase().startsWith("f"))
                InMobi.setGender(GenderType.FEMALE);
            else
                InMobi.setGender(GenderType.MALE);
        }

        // Only digit strings pass, so "40000" is sent while "40k" or "-1" is dropped.
        if (extras.containsKey("income") && extras.getString("income", "7777").matches("\\d+"))
            InMobi.setIncome(Integer.valueOf(extras.getString("income", "7777")));

        if (extras.containsKey("zip"))
            InMobi.setPostalCode(extras.getString("zip"));

        // Both coordinates must be present. If either one fails to parse as a double, no location
        // is set.
        if ((extras.containsKey("lat") && extras.containsKey("lon"))) {
            Location loc = new Location("dummy");
            try {
                loc.setLatitude(Double.valueOf(extras.getString("lat", "0")));
                loc.setLongitude(Double.valueOf(extras.getString("lon", "0")));
                InMobi.setCurrentLocation(loc);
            } catch (NumberFormatException err) {
                // do nothing
            }
        }
    }

    /**
     * Tries the three slots from largest to smallest and returns the first whose size, scaled by
     * density, fits the display in width and height. For example, with density 2.0 on a 1080x1920
     * display, 728x90 fails because 1456 > 1080, and 12 is returned because 936 <= 1080 and 120 <=
     * 1920.
     */
    public static Integer getOptimalSlotSize(Activity activity) {
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        double density = metrics.density;
        double deviceWidth = metrics.widthPixels;
        double deviceHeight = metrics.heightPixels;
        int[][] slots = new int[][]{
                // slot id, width, height.
                {11, 728, 90},
                {12, 468, 60},
                {15, 320, 50}
        };
        for (int i = 0; i < slots.length; i++) {
            if ((slots[i][1] * density) <= deviceWidth && (slots[i][2] * density) <= deviceHeight) {
                return slots[i][0];
            }
        }
        // return default 320 X 50
        return 15;
    }

    @Override
    protected boolean isActive() {
        // The adapter stays active unless the extras hold "InMobi|active" with a value other than
        // exactly "true"; "false", "TRUE" or "1" all disable it.
        return mAdNetwork.getExtras().getString("InMobi|active", String.valueOf(true)).equals(String.valueOf(true));
    }

    @Override
    public void stop() {
        if (imbanner != null) {
            imbanner.stopLoading();
        }
    }
}
