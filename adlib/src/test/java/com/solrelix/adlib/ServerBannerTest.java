/*
 * Checks a server banner end to end. The request path and age extra are checked, the image is
 * sized from dp scaled by the screen density, and a beacon is fetched. The impression is
 * registered after 4000 ms, and only then does onLoad fire. A tap registers the click and opens
 * the ad's click URL. A second test shows that an ad with an empty image URL adds no view and
 * fires no event.
 */
package com.solrelix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.solrelix.adlib.views.AdLibView;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** A banner from the AdLib server. */
public class ServerBannerTest extends AdLibTestCase {

    @Test
    public void serverBannerIsShownCountedAndClicked() {
        config = config(ids(), "[" + unit(7, 60, "") + "]");
        bannerAds.add(ad(false, "AdLib", 320, 50, SERVER.url("/ad.png").toString()));
        manager().putExtra("age", "30");
        initAndWait();
        AdLibView view = bannerView("7");

        manager().loadNextAd(view);
        idleUntil(() -> view.getChildCount() == 1);

        RecordedRequest adRequest = requests("/v1/ad/b/").get(0);
        // The path carries the app id and device id before the query string.
        assertTrue(adRequest.getPath().startsWith("/v1/ad/b/" + APP_ID + "/" + DEVICE_ID + "?"));
        assertEquals("30", query(adRequest, "age"));
        ImageView image = (ImageView) view.getChildAt(0);
        float density = activity.getResources().getDisplayMetrics().density;
        // The 320 by 50 size is in dp, multiplied by the density and truncated to int.
        assertEquals((int) (320 * density), image.getLayoutParams().width);
        assertEquals((int) (50 * density), image.getLayoutParams().height);
        idleUntil(() -> requests("/beacon").size() == 1);
        // The beacon is fetched on display, but no event has fired yet.
        assertEquals(List.of(), events);

        // onLoad fires together with the impression, after 4000 ms of display.
        idleFor(4000);
        idleUntil(() -> requests("/v1/register").size() == 1);
        Map<String, String> impression = form(requests("/v1/register").get(0));
        assertEquals("AdLib", impression.get("network"));
        assertEquals("7", impression.get("unit_id"));
        assertEquals("true", impression.get("impression"));
        assertEquals(List.of("onLoad"), events);

        image.performClick();
        idleUntil(() -> requests("/v1/register_click").size() == 1);
        Map<String, String> click = form(requests("/v1/register_click").get(0));
        assertEquals("7", click.get("ad_unit_id"));
        assertEquals(DEVICE_ID, click.get("device_id"));
        assertEquals(List.of("onLoad", "onClick"), events);
        // The click starts an activity whose data is the ad's click URL.
        assertEquals("http://click.test/AdLib", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void adWithoutImageAddsNothing() {
        // An empty image URL, so the ad has nothing to display.
        bannerAds.add(ad(false, "AdLib", 320, 50, ""));
        initAndWait();
        AdLibView view = bannerView("7");

        manager().loadNextAd(view);
        idleUntil(() -> requests("/v1/ad/b/").size() == 1);
        settle();
        idleFor(4000);

        assertEquals(0, view.getChildCount());
        assertEquals(List.of(), events);
    }
}
