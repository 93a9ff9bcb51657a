/*
 * Checks that each banner view gets a campaign from its own ad unit whose target matches the
 * manager's extras (age range, gender, geo and the active flag). It also checks that the chosen
 * campaign's id is sent as campaign_id on the server banner request. Extras are put before
 * initAndWait. A view is then loaded and the recorded requests are read. chosenCampaign resets the
 * manager on each call, so several checks in one test each see a one-unit config and expect
 * exactly one banner request.
 */
package com.solrelix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdView;
import com.solrelix.adlib.views.AdLibView;

import org.junit.Test;

/** Campaigns, and the targeting rules they rest on. */
public class CampaignTest extends AdLibTestCase {

    @Test
    public void eachViewGetsItsOwnUnitsMatchingCampaign() {
        // With age 30 and gender female, unit 1's campaign 11 (ages 18 to 40) matches. In unit 2,
        // campaign 21 fails on age (50 to 60) and campaign 22 fails on gender (male), which leaves
        // campaign 23, aimed at AdMob, as its only match.
        config = config(ids("AdMob|AdUnitId", "admob-unit"), "["
                + unit(1, 60, campaign(11, 5000, true, target(1, 18, 40, "Server", "", "all"))) + ","
                + unit(2, 60, campaign(21, 5000, true, target(1, 50, 60, "Server", "", "all")) + ","
                        + campaign(22, 5000, true, target(1, 0, 0, "Server", "", "male")) + ","
                        + campaign(23, 5000, true, target(1, 0, 0, "AdMob", "", "female"))) + "]");
        // The extras are put before initAndWait, so they are in place when the views load.
        manager().putExtra("age", "30");
        manager().putExtra("gender", "female");
        initAndWait();

        // Unit 1's campaign targets the server: asked at once, with the campaign's id.
        AdLibView first = bannerView("1");
        manager().loadNextAd(first);
        idleUntil(() -> requests("/v1/ad/b/").size() == 1);
        assertEquals("11", query(requests("/v1/ad/b/").get(0), "campaign_id"));

        // Unit 2's only matching campaign targets AdMob, which loads after the timeout.
        AdLibView second = bannerView("2");
        manager().loadNextAd(second);
        // Before the 5000 ms of campaign 23 have passed, AdMob has added nothing to the view.
        settle();
        assertEquals(0, second.getChildCount());
        idleFor(5000);
        idleUntil(() -> second.getChildCount() == 1);
        assertTrue(second.getChildAt(0) instanceof AdView);
        // Unit 2's match targets AdMob, so no second server banner request is sent, and the count
        // stays at the one from unit 1.
        assertEquals(1, requests("/v1/ad/b/").size());
    }

    @Test
    public void ageBoundsAreInclusiveAndAnUpperBoundOfZeroIsOpen() throws Exception {
        String campaign = campaign(5, 1000, true, target(1, 18, 34, "Server", "", "all"));
        // Both ends of 18 to 34 match, while 17 and 35 still send a request but with no
        // campaign_id.
        assertEquals("5", chosenCampaign(campaign, "age", "18"));
        assertEquals("5", chosenCampaign(campaign, "age", "34"));
        assertNull(chosenCampaign(campaign, "age", "17"));
        assertNull(chosenCampaign(campaign, "age", "35"));
        // An upper bound of 0 leaves the range open, so 30 matches the lower bound of 18.
        assertEquals("6", chosenCampaign(campaign(6, 1000, true, target(1, 18, 0, "Server", "", "all")), "age", "30"));
    }

    @Test
    public void openTargetsMatchEveryoneAndInactiveCampaignsNoOne() throws Exception {
        // A gender of "all" and an empty gender both match any user gender.
        assertEquals("5", chosenCampaign(campaign(5, 1000, true, target(1, 0, 0, "Server", "", "all")), "gender", "male"));
        assertEquals("5", chosenCampaign(campaign(5, 1000, true, target(1, 0, 0, "Server", "", "")), "gender", "female"));
        // No coordinates and no SIM: the country is unknown and any geo matches.
        assertEquals("5", chosenCampaign(campaign(5, 1000, true, target(1, 0, 0, "Server", "France", "all")), "age", "30"));
        // The third argument, false, makes the campaign inactive, so the request carries no
        // campaign_id.
        assertNull(chosenCampaign(campaign(5, 1000, false, target(1, 0, 0, "Server", "", "all")), "age", "30"));
    }

    /** Starts afresh with one unit holding the campaign; the campaign_id of its first ad request. */
    private String chosenCampaign(String campaign, String extra, String value) throws Exception {
        resetManager();
        // ids() gives no network ids, so only the server request is expected.
        config = config(ids(), "[" + unit(1, 60, campaign) + "]");
        manager().putExtra(extra, value);
        initAndWait();
        manager().loadNextAd(bannerView("1"));
        idleUntil(() -> requests("/v1/ad/b/").size() == 1);
        return query(requests("/v1/ad/b/").get(0), "campaign_id");
    }
}
