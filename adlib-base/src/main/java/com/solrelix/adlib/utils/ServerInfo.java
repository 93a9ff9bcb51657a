/*
 * Builds the ad server endpoints: the per-app config URL and ad request URLs that carry extras as
 * a query string.
 */
package com.solrelix.adlib.utils;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class ServerInfo {

    private static final String SERVER_URL = "https://api.adserver.example";

    public static final String RECORD_IMPRESSIONS =
            SERVER_URL + "/v1/register";

    public static final String RECORD_CLICK =
            SERVER_URL + "/v1/register_click";

    private ServerInfo(){}

    public static String getUserInfo(String appId) {
        return SERVER_URL + "/v1/ids/" + appId;
    }

    /**
     * Extras become an encoded query. For example, type "banner", app "7", device "d1" and {age:
     * "30"} give /v1/ad/banner/7/d1?age=30 after the server URL. An empty or null bundle adds no
     * query.
     */
    public static String getAdUrl(String adType, String appId, String deviceId, Bundle args) {
        String params = "";
        if (args != null && !args.isEmpty()) {
            params = "?" + getParams(args);
        }
        return SERVER_URL + "/v1/ad/" + adType + "/" + appId + "/" + deviceId + params;
    }

    /**
     * Each value is URL-encoded as UTF-8 and pairs are joined with &, in the order of the bundle's
     * key set.
     */
    private static String getParams(Bundle params) {
        List<NameValuePair> nvp = new ArrayList<>();
        for(String key : params.keySet()) {
            nvp.add(new BasicNameValuePair(key, params.getString(key)));
        }
        return URLEncodedUtils.format(nvp, "utf-8");
    }
}
