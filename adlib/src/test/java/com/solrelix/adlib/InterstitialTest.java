/*
 * Checks interstitials from the AdLib server and from each network SDK.
 * AdLibInterstitialView.loadInterstitial either requests /v1/ad/i/ or starts the network named by
 * a matching campaign target, and showInterstitial puts the ad on screen. A Recorder set as the
 * view's interstitial listener appends each callback name to events. Show must come after load,
 * and a load while one is loaded sends nothing. For network tests, campaignFor resets the manager
 * with campaign 40 on unit 8, and the network's load starts only after 1000 ms of idling.
 */
package com.solrelix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.solrelix.adlib.utils.AdNetwork;
import com.solrelix.adlib.views.AdLibInterstitialView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Interstitials from the AdLib server and from the network SDKs. */
public class InterstitialTest extends AdLibTestCase {

    @Test
    public void serverInterstitialLoadsShowsIsClickedAndDismissed() {
        interstitialAds.add(ad(false, "AdLib", 320, 480, SERVER.url("/full.png").toString()));
        initAndWait();
        AdLibInterstitialView view = interstitialView("8");

        view.loadInterstitial();
        idleUntil(() -> events.contains("onLoad"));
        // The request path carries the app id and then the device id.
        assertTrue(requests("/v1/ad/i/").get(0).getPath().startsWith("/v1/ad/i/" + APP_ID + "/" + DEVICE_ID));
        ImageView image = contentChild(ImageView.class);
        // After onLoad the image is already in the content view but hidden until showInterstitial.
        assertFalse(image.isShown());
        // The impression is registered on load, before the ad is shown.
        idleUntil(() -> requests("/v1/register").size() == 1);
        Map<String, String> impression = form(requests("/v1/register").get(0));
        assertEquals("interstitial", impression.get("ad_type"));
        assertEquals("true", impression.get("impression"));

        // One interstitial at a time: a second load sends no request while this one is up.
        view.loadInterstitial();
        settle();
        // The load during a loaded interstitial is ignored, so the request count stays at 1.
        assertEquals(1, requests("/v1/ad/i/").size());

        view.showInterstitial();
        assertTrue(image.isShown());
        Button dismiss = contentChild(Button.class);
        assertEquals("X", dismiss.getText().toString());
        // Tapping the image registers a click with ad_type interstitial.
        image.performClick();
        idleUntil(() -> requests("/v1/register_click").size() == 1);
        assertEquals("interstitial", form(requests("/v1/register_click").get(0)).get("ad_type"));

        dismiss.performClick();
        // Dismissing removes both the image and the X button from the content view.
        idleUntil(() -> contentChild(ImageView.class) == null && contentChild(Button.class) == null);
        assertEquals(List.of("onLoad", "onShow", "onClick", "onDismiss"), events);
        // After dismiss, a new load sends a second request and adds a fifth event.
        view.loadInterstitial();
        idleUntil(() -> requests("/v1/ad/i/").size() == 2 && events.size() == 5);
    }

    @Test
    public void showingBeforeTheLoadIsAnError() {
        interstitialAds.add(ad(false, "AdLib", 320, 480, SERVER.url("/full.png").toString()));
        initAndWait();
        AdLibInterstitialView view = interstitialView("8");

        view.loadInterstitial();
        // Shown before the image has loaded, so the only event is onError and no button is added.
        view.showInterstitial();

        assertEquals(List.of("onError"), events);
        assertNull(contentChild(Button.class));
        // The earlier load still completes after the failed show.
        idleUntil(() -> events.contains("onLoad"));
    }

    @Test
    public void tapOnAnInterstitialWithoutClickUrlOpensNothing() {
        interstitialAds.add(ad(false, "AdLib", 320, 480, SERVER.url("/full.png").toString())
                .replace("http://click.test/AdLib", ""));
        initAndWait();
        AdLibInterstitialView view = interstitialView("8");
        view.loadInterstitial();
        idleUntil(() -> events.contains("onLoad"));
        view.showInterstitial();

        contentChild(ImageView.class).performClick();
        idleUntil(() -> requests("/v1/register_click").size() == 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void campaignStepLoadsTheTargetOfItsPriorityThatMatchesTheUser() throws Exception {
        // Both targets have priority 2: AdMob for female users and InMobi for male users. The
        // extra gender male picks InMobi.
        config = config(ids("AdMob|AdUnitIdInterstitial", "admob-unit", "InMobi|siteid", "site",
                "InMobi|accountId", "account", "InMobi|placementIdInterstitial", "5678"), "[" + unit(8, 60,
                campaign(40, 1000, true, target(2, 0, 0, "AdMob", "", "female"), target(2, 0, 0, "InMobi", "", "male"))) + "]");
        manager().putExtra("gender", "male");
        initAndWait();
        AdLibInterstitialView view = interstitialView("8");

        view.loadInterstitial();
        // Waits out the campaign's 1000 ms before the network load begins.
        idleFor(1000);
        idleUntil(() -> events.contains("onLoad") && requests("/v1/register").size() == 1);
        assertEquals("InMobi", form(requests("/v1/register").get(0)).get("network"));
    }

    @Test
    public void networkInterstitialsThroughCampaigns() throws Exception {
        // Each walk resets the manager, so requests and events start from zero for each network.
        walk(AdNetwork.AD_MOB, "AdMob|AdUnitIdInterstitial", "admob-unit");
        walk(AdNetwork.IN_MOBI, "InMobi|siteid", "site", "InMobi|accountId", "account",
                "InMobi|placementIdInterstitial", "5678");
        walk(AdNetwork.CONVERSANT, "Conversant|AppId", "gs-app");
        walk(AdNetwork.APPLOVIN, "AppLovin|SdkKey", "al-key");
        walk(AdNetwork.TAP_IT, "Phunware|ZoneID", "zone", "Phunware|SiteID", "site");
        walk(AdNetwork.START_APP, "StartApp|AccountID", "account", "StartApp|AppID", "sa-app");
    }

    @Test
    public void failedNetworkLoadIsAnErrorAndFreesTheSlot() throws Exception {
        // An empty AdMob interstitial ad unit id makes the network load fail.
        AdLibInterstitialView view = campaignFor(AdNetwork.AD_MOB, "AdMob|AdUnitIdInterstitial", "");

        view.loadInterstitial();
        idleFor(1000);
        idleUntil(() -> events.contains("onError"));
        // The second load is accepted, because the error freed the slot, and it fails again.
        view.loadInterstitial();
        idleFor(1000);
        idleUntil(() -> events.size() == 2);

        assertEquals(List.of("onError", "onError"), events);
    }

    /** A campaign's network loads its interstitial after the timeout; show, tap, close. */
    private void walk(AdNetwork network, String... ids) throws Exception {
        AdLibInterstitialView view = campaignFor(network, ids);

        view.loadInterstitial();
        settle();
        // No callback fires before the campaign's 1000 ms delay.
        assertEquals(List.of(), events);
        idleFor(1000);
        idleUntil(() -> events.contains("onLoad") && requests("/v1/register").size() == 1);
        assertEquals(network.toString(), form(requests("/v1/register").get(0)).get("network"));

        view.showInterstitial();
        idleUntil(() -> events.contains("onShow"));
        // Network interstitials are shown in a dialog, so the click goes to the first child of the
        // dialog's content view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0).performClick();
        idleUntil(() -> requests("/v1/register_click").size() == 1);
        Map<String, String> click = form(requests("/v1/register_click").get(0));
        assertEquals(network.toString(), click.get("network"));
        assertEquals("40", click.get("campaign_id"));
        // Dismissing the dialog is what produces onDismiss.
        dialog.dismiss();
        idleUntil(() -> events.contains("onDismiss"));
        assertEquals(network + " events", List.of("onLoad", "onShow", "onClick", "onDismiss"), events);
    }

    /** Starts afresh with ad unit 8 holding one campaign whose target names the network. */
    private AdLibInterstitialView campaignFor(AdNetwork network, String... ids) throws Exception {
        resetManager();
        // Events are cleared, because walk compares the full list for each network.
        events.clear();
        // Campaign 40 has one priority-1 target that names the network, with no age, geo or gender
        // limits.
        config = config(ids(ids), "[" + unit(8, 60, campaign(40, 1000, true, target(1, 0, 0, network.toString(), "", "all"))) + "]");
        manager().putExtra("age", "30");
        initAndWait();
        return interstitialView("8");
    }

    private AdLibInterstitialView interstitialView(String adUnit) {
        AdLibInterstitialView view = new AdLibInterstitialView(activity);
        view.setAdUnit(adUnit);
        // The Recorder is tied to this view through the manager, and it is what fills events.
        manager().setInterstitialListener(view, new Recorder());
        return view;
    }

    /** The interstitial's views go into the Activity's content, beside its layout. */
    private <T extends View> T contentChild(Class<T> type) {
        // The search checks only the direct children of the content view and returns the first of
        // the type, or null if there is none.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return type.cast(content.getChildAt(i));
            }
        }
        return null;
    }
}
