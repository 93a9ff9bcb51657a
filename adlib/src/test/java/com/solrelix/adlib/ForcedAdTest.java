package com.solrelix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.google.android.gms.ads.AdView;
import com.solrelix.adlib.utils.AdLibManager;
import com.solrelix.adlib.views.AdLibView;

import java.lang.reflect.Field;

import org.junit.Test;

/** A forced ad that a view refused is its next ad. */
public class ForcedAdTest extends AdLibTestCase {

    @Test
    public void refusedForcedAdIsShownOnTheNextLoadOnly() throws Exception {
        config = config(ids("AdMob|AdUnitId", "admob-unit"), "[" + unit(1, 60, "") + "]");
        bannerAds.add(ad(true, "Forced", 300, 250, SERVER.url("/ad.png").toString()));
        initAndWait();
        AdLibView view = bannerView("1");

        // AdMob's banner comes in first, so the view refuses the server's forced ad.
        manager().loadNextAd(view);
        idleUntil(() -> view.getChildCount() == 1 && requests("/v1/ad/b/").size() == 1);
        assertTrue(view.getChildAt(0) instanceof AdView);
        idleUntil(() -> !nextAd().isEmpty());

        manager().loadNextAd(view);
        idleUntil(() -> view.getChildCount() == 1 && view.getChildAt(0) instanceof ImageView);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (300 * density), view.getChildAt(0).getLayoutParams().width);
        assertEquals(1, requests("/v1/ad/b/").size());

        // The load after it is an ordinary one again, which AdMob wins once more.
        manager().loadNextAd(view);
        idleUntil(() -> requests("/v1/ad/b/").size() == 2 && !nextAd().isEmpty());
        assertTrue(view.getChildAt(0) instanceof AdView);
    }

    private static String nextAd() {
        try {
            Field nextAd = AdLibManager.class.getDeclaredField("mNextAd");
            nextAd.setAccessible(true);
            return (String) nextAd.get(AdLibManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
