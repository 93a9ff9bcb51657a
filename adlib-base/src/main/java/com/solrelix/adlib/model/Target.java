/*
 * Holds one targeting rule parsed from JSON: a priority, an age range, and network, geo and gender
 * strings. Campaign builds its list of these through parseTargetList.
 */
package com.solrelix.adlib.model;

import android.util.Log;

import com.solrelix.adlib.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Target {
    private int ageFrom;
    private int ageTo;
    private String network;

    private String geo;
    private int priority;
    private String gender;

    public int getAgeFrom() {
        return this.ageFrom;
    }

    public int getAgeTo() {
        return this.ageTo;
    }

    public String getNetwork() {
        return this.network;
    }

    public String getGeo() {
        return this.geo;
    }

    public String getGender() {
        return this.gender;
    }

    /**
     * Reads priority, age_from, age_to, network, geo and gender in that order. The first missing
     * or mistyped key is logged and ends parsing, so a missing "geo" leaves geo and gender null
     * while the numbers and network stay set.
     */
    public static Target parseTarget(JSONObject jTarget) {
        Target target = new Target();

        try {
            target.priority = jTarget.getInt("priority");
            target.ageFrom = jTarget.getInt("age_from");
            target.ageTo = jTarget.getInt("age_to");
            target.network = jTarget.getString("network");
            target.geo = jTarget.getString("geo");
            target.gender = jTarget.getString("gender");

        } catch (JSONException jException) {
            Log.e(Util.TAG, jException.getLocalizedMessage());
        }

        return target;
    }

    /**
     * Null input yields an empty list. An element that is not an object stops the loop, and the
     * targets parsed before it are kept.
     */
    public static List<Target> parseTargetList(JSONArray targets) {
        List<Target> targetList = new ArrayList<Target>();
        try {
            if (targets != null) {
                for (int i = 0; i < targets.length(); ++i) {
                    targetList.add(parseTarget(targets.getJSONObject(i)));
                }
            }
        } catch (JSONException jException) {
            Log.e(Util.TAG, jException.getLocalizedMessage());
        }
        return targetList;
    }

    public int getPriority() {
        return this.priority;
    }
}
