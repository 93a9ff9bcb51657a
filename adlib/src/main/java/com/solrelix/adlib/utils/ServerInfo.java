package com.solrelix.adlib.utils;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * A class containing central information about the server.
 */
public final class ServerInfo {
    // The system property "adlib.server.url" points the library at another server.
    private static final String SERVER_URL = System.getProperty("adlib.server.url", "http://ads.server.example");
    public static final String RECORD_IMPRESSIONS =
            SERVER_URL + "/v1/register";
    public static final String RECORD_CLICK =
            SERVER_URL + "/v1/register_click";
    private ServerInfo() {

    }
    /**
     * @return the URL to get the user info.
     */
    public static String getUserInfo(String appId) {
        return SERVER_URL + "/v1/ids/" + appId;
    }

    /**
     * @return the URL to retrieve an ad creative.
     */
    public static String getAdUrl(String adType, String appId, String deviceId, Bundle args) {
        String extraString = "";
        if (args != null && !args.isEmpty()) {
            // The query string is added only when args has entries; a null or empty Bundle gives
            // the bare path.
            extraString = "?" + getParams(args);
        }
        // Path segments are concatenated as given; only the query parameters are encoded.
        return SERVER_URL + "/v1/ad/" + adType + "/" + appId + "/" + deviceId + extraString;
    }

    private static String getParams(Bundle bundle) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (String key : bundle.keySet()) {
            // getString returns null for non-string Bundle values, so such keys are sent with a
            // null value.
            list.add(new BasicNameValuePair(key, bundle.getString(key)));
        }
        // Pairs are form-encoded as UTF-8 and joined with '&'.
        return URLEncodedUtils.format(list, "utf-8");
    }
}
