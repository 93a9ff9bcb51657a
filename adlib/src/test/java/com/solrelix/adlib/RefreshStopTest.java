/*
 * Checks that a banner reloads from the server every refresh period of its unit. It also checks
 * that manager().stop() empties the view and ends both the refresh and a campaign step still
 * waiting for its delay.
 */
package com.solrelix.adlib;

import static org.junit.Assert.assertEquals;

import com.solrelix.adlib.views.AdLibView;

import org.junit.Test;

/** Refresh, and stop. */
public class RefreshStopTest extends AdLibTestCase {

    @Test
    public void viewReloadsEveryRefreshPeriodUntilStopped() {
        // A refresh period of 1, so a second request follows soon after the first.
        config = config(ids(), "[" + unit(1, 1, "") + "]");
        bannerAds.add(ad(false, "AdLib", 320, 50, SERVER.url("/ad.png").toString()));
        initAndWait();
        AdLibView view = bannerView("1");

        manager().loadNextAd(view);
        // Two banner requests show that one refresh has already run.
        idleUntil(() -> requests("/v1/ad/b/").size() == 2);
        idleUntil(() -> view.getChildCount() == 1);
        manager().stop();

        // stop removes the shown ad from the view at once.
        assertEquals(0, view.getChildCount());
        settle();
        settle();
        settle();
        // No further refresh request arrives after stop.
        assertEquals(2, requests("/v1/ad/b/").size());
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void stopHaltsThePendingCampaignStep() {
        // The server request goes out at once, while the AdMob step waits 5000 ms.
        config = config(ids("AdMob|AdUnitId", "admob-unit"),
                "[" + unit(1, 60, campaign(9, 5000, true, target(1, 0, 0, "Server|AdMob", "", "all"))) + "]");
        manager().putExtra("age", "30");
        initAndWait();
        AdLibView view = bannerView("1");

        manager().loadNextAd(view);
        idleUntil(() -> requests("/v1/ad/b/").size() == 1);
        manager().stop();
        // Idling past the delay twice shows the AdMob step never runs after stop.
        idleFor(5000);
        idleFor(5000);
        settle();

        assertEquals(0, view.getChildCount());
        assertEquals(1, requests("/v1/ad/b/").size());
    }
}
