/*
 * Holds one unit parsed from JSON: its id, refresh value, strict flag and its campaigns, which are
 * built by Campaign.parseCampaignList.
 */
package com.solrelix.adlib.model;

import android.util.Log;

import com.solrelix.adlib.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit {
    private int id;
    private long refresh;
    private boolean strict;
    private List<Campaign> campaigns;


    /**
     * Reads id, refresh, strict and then campaigns. A failing key is logged and the unit is still
     * returned with the later fields at their defaults, so campaigns can be null.
     */
    public static Unit parseUnit(JSONObject jUnit) {
        Unit unit = new Unit();

        try {

           unit.id = jUnit.getInt("id");
           unit.refresh = jUnit.getLong("refresh");
           unit.strict = jUnit.getBoolean("strict");
           unit.campaigns =  Campaign.parseCampaignList(jUnit.getJSONArray("campaigns"));
          
        } catch (JSONException e) {
            Log.e(Util.TAG, e.getLocalizedMessage());
        }

        return unit;
    }

    /**
     * Null gives an empty list. An element that is not an object ends the loop, and the units
     * parsed so far are returned.
     */
    public static List<Unit> parseUnitList(JSONArray jUnitList) {
        List<Unit> unitList = new ArrayList<Unit>();
        try {
            if (jUnitList != null) {
                for (int i = 0; i < jUnitList.length(); ++i) {
                    unitList.add(parseUnit(jUnitList.getJSONObject(i)));
                }
            }
        } catch (JSONException jException) {
            Log.e(Util.TAG, jException.getLocalizedMessage());
        }
        return unitList;
    }

    public int getId() {
        return this.id;
    }

    public long getRefresh() {
        return this.refresh;
    }

    public boolean isStrict() {
        return this.strict;
    }

    public List<Campaign> getCampaigns() {
        return this.campaigns;
    }
}
