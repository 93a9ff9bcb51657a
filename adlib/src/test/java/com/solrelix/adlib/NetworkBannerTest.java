/*
 * Checks banners from each network SDK. The AdLib server network is turned off through the
 * "AdLib|active" extra, and the unit list is empty. start resets the manager, empties the root,
 * sets the inactive extras before initAndWait, and then loads banner view "3". walk waits until
 * the SDK's banner class is the view's only child, then idles 4000 ms for the impression to be
 * registered with the network name and unit_id. It then clicks the banner where that SDK's view
 * takes clicks.
 */
package com.solrelix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.google.android.gms.ads.AdView;
import com.greystripe.sdk.GSMobileBannerAdView;
import com.inmobi.ads.InMobiBanner;
import com.solrelix.adlib.utils.AdNetwork;
import com.solrelix.adlib.views.AdLibView;
import com.startapp.android.publish.banner.Banner;
import com.tapit.advertising.TapItBannerAdView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Banners from the network SDKs, with the server network turned off. */
public class NetworkBannerTest extends AdLibTestCase {

    @Test
    public void eachNetworksBannerIsShownCountedAndClicked() throws Exception {
        walk(AdNetwork.AD_MOB, AdView.class, true, "AdMob|AdUnitId", "admob-unit");
        walk(AdNetwork.IN_MOBI, InMobiBanner.class, true, "InMobi|siteid", "site", "InMobi|accountId", "1234");
        walk(AdNetwork.CONVERSANT, GSMobileBannerAdView.class, true, "Conversant|AppId", "gs-app");
        walk(AdNetwork.APPLOVIN, AppLovinAdView.class, true, "AppLovin|SdkKey", "al-key");
        // TapIt's banner is the only one not clicked in this walk.
        walk(AdNetwork.TAP_IT, TapItBannerAdView.class, false, "Phunware|ZoneID", "zone", "Phunware|SiteID", "site");
        walk(AdNetwork.START_APP, Banner.class, true, "StartApp|AccountID", "account", "StartApp|AppID", "sa-app");
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void inMobiBannerSizeIsScaledToTheScreenDensity() throws Exception {
        AdLibView view = start(ids("InMobi|siteid", "site", "InMobi|accountId", "1234"));
        // The InMobi banner is the view's child, and its layout size is in pixels.
        idleUntil(() -> view.getChildCount() == 1);

        // 320x50 dp, the largest slot that fits 640 px, at density 2.
        assertEquals(640, view.getChildAt(0).getLayoutParams().width);
        assertEquals(100, view.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void inactiveNetworkDoesNotLoad() throws Exception {
        // The "AdMob|active" extra set to false keeps AdMob from loading even though its id is
        // present.
        AdLibView view = start(ids("AdMob|AdUnitId", "admob-unit"), "AdMob|active");
        settle();
        // 4000 ms is enough for an impression elsewhere, yet nothing is added or registered here.
        idleFor(4000);

        assertEquals(0, view.getChildCount());
        assertEquals(List.of(), requests("/v1/register"));
    }

    @Test
    public void firstBannerInStaysAndTheOtherIsRefused() throws Exception {
        // Both AdMob and Conversant have ids. AdMob's banner comes in first and stays, and
        // Conversant's later banner is refused and not registered.
        AdLibView view = start(ids("AdMob|AdUnitId", "admob-unit", "Conversant|AppId", "gs-app"));
        idleUntil(() -> view.getChildCount() == 1);
        settle();
        idleFor(4000);
        idleUntil(() -> requests("/v1/register").size() == 1);
        settle();

        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof AdView);
        assertEquals(1, requests("/v1/register").size());
        assertEquals("AdMob", form(requests("/v1/register").get(0)).get("network"));
    }

    /** Starts afresh with only the given networks' ids, and these and the server network turned off. */
    private AdLibView start(String ids, String... inactive) throws Exception {
        resetManager();
        // Clears views left in the root by an earlier walk.
        root.removeAllViews();
        config = config(ids, "[]");
        // The server network is turned off so only SDK banners can fill the view.
        manager().putExtra("AdLib|active", "false");
        for (String network : inactive) {
            manager().putExtra(network, "false");
        }
        initAndWait();
        AdLibView view = bannerView("3");
        manager().loadNextAd(view);
        return view;
    }

    private void walk(AdNetwork network, Class<? extends View> banner, boolean clickable, String... ids) throws Exception {
        AdLibView view = start(ids(ids));
        idleUntil(() -> view.getChildCount() == 1 && banner.isInstance(view.getChildAt(0)));

        // An impression is registered only after the banner has been shown for 4000 ms.
        idleFor(4000);
        idleUntil(() -> requests("/v1/register").size() == 1);
        assertEquals(network.toString(), form(requests("/v1/register").get(0)).get("network"));
        // unit_id is the ad unit given to bannerView, here "3".
        assertEquals("3", form(requests("/v1/register").get(0)).get("unit_id"));

        if (clickable) {
            view.getChildAt(0).performClick();
            idleUntil(() -> requests("/v1/register_click").size() == 1);
            assertEquals(network.toString(), form(requests("/v1/register_click").get(0)).get("network"));
        }
    }
}
