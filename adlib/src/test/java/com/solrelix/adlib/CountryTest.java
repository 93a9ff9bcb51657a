/*
 * Checks where the country sent on the banner request comes from, and that it decides which geo
 * target matches. With lat and lon extras, it comes from a Geocoder lookup. When no Geocoder is
 * present, it comes from the maps web service, and when there are no coordinates, it comes from
 * the SIM's country code. FranceGeocoder is a Robolectric shadow that one test installs through
 * @Config. firstAdRequest loads the view before init, so the view's first request waits until the
 * config and the country are known.
 */
package com.solrelix.adlib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGeocoder;

/** The country, from the coordinates or the SIM, as an extra and in geo targets. */
public class CountryTest extends AdLibTestCase {

    /** A Geocoder that places every coordinate in France. */
    @Implements(Geocoder.class)
    public static class FranceGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reports a Geocoder as available, so the Geocoder path is used.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Ignores the coordinates and max and always returns one address whose country name is
            // France.
            Address address = new Address(Locale.FRANCE);
            address.setCountryName("France");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = FranceGeocoder.class)
    public void geocoderCountryIsSentAndDecidesGeoTargets() {
        // Campaign 31 targets Germany and campaign 32 targets France, so with the Geocoder giving
        // France only 32 can match.
        config = config(ids(), "[" + unit(1, 60, campaign(31, 1000, true, target(1, 0, 0, "Server", "Germany", "all")) + ","
                + campaign(32, 1000, true, target(1, 0, 0, "Server", "France", "all"))) + "]");
        manager().putExtra("lat", "48.85");
        manager().putExtra("lon", "2.35");

        assertEquals("France", firstAdRequest("country"));
        assertEquals("32", query(requests("/v1/ad/b/").get(0), "campaign_id"));
    }

    @Test
    public void mapsApiGivesTheCountryWithoutGeocoder() {
        // With no Geocoder present, the country has to come from the maps service answer.
        ShadowGeocoder.setIsPresent(false);
        // Of the address components, Spain is the one whose types include "country"; the locality
        // Madrid is not sent.
        mapsAnswer = "{\"results\":[{\"address_components\":[{\"long_name\":\"Madrid\",\"types\":[\"locality\"]},"
                + "{\"long_name\":\"Spain\",\"types\":[\"country\",\"political\"]}]}]}";
        manager().putExtra("lat", "40.4");
        manager().putExtra("lon", "-3.7");

        assertEquals("Spain", firstAdRequest("country"));
        // The maps request sends the extras as "lat,lon" in the latlng parameter.
        assertEquals("40.4,-3.7", query(requests("/maps").get(0), "latlng"));
    }

    @Test
    public void simGivesTheCountryWithoutCoordinates() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's ISO code "de" reaches the request as the country name Germany.
        Shadows.shadowOf(telephony).setSimCountryIso("de");
        // Only an age extra is put, with no lat or lon, so the SIM is the country's only source.
        manager().putExtra("age", "30");

        assertEquals("Germany", firstAdRequest("country"));
    }

    /** The view waits for the config, so it starts once the country is known. */
    private String firstAdRequest(String parameter) {
        manager().loadNextAd(bannerView("1"));
        // Init comes after loadNextAd, so the view's request has to wait for the config.
        manager().init(activity, "init-id");
        idleUntil(() -> requests("/v1/ad/b/").size() == 1);
        return query(requests("/v1/ad/b/").get(0), parameter);
    }
}
