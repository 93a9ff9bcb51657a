/*
 * Holds one campaign parsed from JSON: its id, name, timeout, active flag and Target list. It also
 * exposes the targets' priorities as a sorted list.
 */
package com.solrelix.adlib.model;

import android.util.Log;

import com.solrelix.adlib.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign {
    private int id;
    private String name;
    private long timeout;
    private boolean active;
    private List<Target> targets;

    /**
     * Reads the keys in the order id, name, timeout, targets, active. A missing or mistyped key is
     * logged and ends parsing, so the returned campaign keeps the values read so far and defaults
     * (0, null, false) for the rest.
     */
    public static Campaign parseCampaign(JSONObject jCampaign) {
        Campaign campaign = new Campaign();
        try {
            campaign.id = jCampaign.getInt("id");
            campaign.name = jCampaign.getString("name");
            campaign.timeout = jCampaign.getLong("timeout");
            campaign.targets = Target.parseTargetList(jCampaign.getJSONArray("targets"));
            campaign.active = jCampaign.getBoolean("active");
        } catch (JSONException e) {
            Log.e(Util.TAG, e.getLocalizedMessage());
        }

        return campaign;
    }

    /**
     * A null array gives an empty list. An element that is not an object ends the loop, and the
     * campaigns parsed before it are returned.
     */
    public static List<Campaign> parseCampaignList(JSONArray jCampaignList) {
        List<Campaign> campaignList = new ArrayList<Campaign>();
        try {
            if (jCampaignList != null) {
                for (int i = 0; i < jCampaignList.length(); ++i) {
                    campaignList.add(parseCampaign(jCampaignList.getJSONObject(i)));
                }
            }
        } catch (JSONException jException) {
            Log.e(Util.TAG, jException.getLocalizedMessage());
        }
        return campaignList;
    }

    public List<Target> getTargets() {
        return this.targets;
    }

    public int getId() {
        return this.id;
    }

    public long getTimeout() {
        return this.timeout;
    }

    /**
     * Sorted ascending with duplicates kept; for example, priorities 3, 1, 3 give [1, 3, 3].
     */
    public List<Integer> getPrioritiesList() {
        List<Integer> lPriorities = new ArrayList<Integer>();

        for (int i = 0; i < this.targets.size(); i++) {
            lPriorities.add(this.targets.get(i).getPriority());
        }

        Collections.sort(lPriorities);
        
        return lPriorities;
    }

    public boolean isActive() {
        return this.active;
    }
}
