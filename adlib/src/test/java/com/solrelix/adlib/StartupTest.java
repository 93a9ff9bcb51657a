/*
 * Checks start-up against the test server. A banner view that asks for an ad before init still
 * gets its ad and its unit's refresh rate once init fetches the config from /v1/ids/ plus the init
 * id. A config body that cannot be read is not kept, so the next init fetches it again.
 */
package com.solrelix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrelix.adlib.views.AdLibView;

import org.junit.Test;

/** Start-up. */
public class StartupTest extends AdLibTestCase {

    @Test
    public void viewThatAskedBeforeTheConfigStartsWithItsUnitsRefresh() {
        config = config(ids(), "[" + unit(1, 30, "") + "," + unit(2, 45, "") + "]");
        bannerAds.add(ad(false, "AdLib", 320, 50, SERVER.url("/ad.png").toString()));
        AdLibView view = bannerView("2");

        // Called before init, while no config exists yet, so the view's ad can only come after the
        // config fetch below.
        manager().loadNextAd(view);
        manager().init(activity, "init-id");
        idleUntil(() -> view.getChildCount() == 1);

        assertEquals("/v1/ids/init-id", requests("/v1/ids/").get(0).getPath());
        // Unit 2 was given 45, and the view reports 45_000, the unit's value times 1000.
        assertEquals(45_000, view.getRefreshRate());
        assertTrue(requests("/v1/ad/b/").get(0).getPath().startsWith("/v1/ad/b/" + APP_ID + "/"));
    }

    @Test
    public void unreadableConfigIsFetchedAgainByTheNextInit() {
        config = "Service Unavailable";
        AdLibView view = bannerView("1");
        manager().loadNextAd(view);
        manager().init(activity, "init-id");
        idleUntil(() -> requests("/v1/ids/").size() == 1);
        settle();

        config = config(ids(), "[" + unit(1, 30, "") + "]");
        bannerAds.add(ad(false, "AdLib", 320, 50, SERVER.url("/ad.png").toString()));
        manager().init(activity, "init-id");
        idleUntil(() -> view.getChildCount() == 1);
        // Two fetches mean the second init asked again rather than reusing the unreadable first
        // answer.
        assertEquals(2, requests("/v1/ids/").size());
    }
}
