package com.solrelix.adlib.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device, app and location helpers shared by the manager and the adapters.
 */
public final class Util {
    public static final String TAG = "AdLib";

    /**
     * The Maps geocoding web API; the system property "adlib.maps.url" points it elsewhere.
     */
    private static final String MAPS_API_URL = "https://maps.googleapis.com/maps/api/geocode/json";

    /**
     * For a beacon GET, whose answer nobody reads. OkHttp calls its callback on its own thread, so
     * a beacon may not be enqueued with null.
     */
    public static final Callback BEACON_CALLBACK = new Callback() {
        @Override
        public void onFailure(Request request, IOException e) {
            Log.e(TAG, "Failed to send beacon");
        }

        @Override
        public void onResponse(Response response) throws IOException {
            response.body().close();
        }
    };

    private Util() {
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * @return the SIM's ISO country code, or null when there is none
     */
    public static String getSimCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = manager == null ? null : manager.getSimCountryIso();
        return TextUtils.isEmpty(code) ? null : code;
    }

    /**
     * @return the country name of the Geocoder's first address at lat/lon, or null
     */
    public static String getCountryFromGeocoder(Context context, double lat, double lon) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(lat, lon, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getCountryName();
            }
        } catch (Exception e) {
            Log.e(Util.TAG, "Geocoder failed: " + e);
        }
        return null;
    }

    /**
     * Asks the Maps geocoding web API for lat/lon. Blocks, so it must not run on the main thread.
     *
     * @return the long name of the address component typed "country", or null on any failure
     */
    public static String getCountryNameFromMapsApi(double lat, double lon) {
        String url = System.getProperty("adlib.maps.url", MAPS_API_URL) + "?latlng=" + lat + "," + lon;
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            JSONArray results = new JSONObject(response.body().string()).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONArray components = results.getJSONObject(i).getJSONArray("address_components");
                for (int j = 0; j < components.length(); j++) {
                    JSONObject component = components.getJSONObject(j);
                    if (component.getJSONArray("types").toString().contains("\"country\"")) {
                        return component.getString("long_name");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(Util.TAG, "Maps API failed: " + e);
        }
        return null;
    }
}
