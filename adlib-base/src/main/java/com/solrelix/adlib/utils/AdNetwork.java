/*
 * Lists the ad sources. toString gives the name that is compared, ignoring case, with network
 * names in the server config and used to name network objects.
 */
package com.solrelix.adlib.utils;

public enum AdNetwork {

    AD_MOB,
    IN_MOBI,
    API,
    CONVERSANT,
    APPLOVIN,
    TAP_IT,
    START_APP,
    UNKNOWN;

    @Override
    public String toString() {
        switch(this) {
            case AD_MOB:
                return "AdMob";
            case IN_MOBI:
                return "InMobi";
            case API:
                return "Server";
            case CONVERSANT:
                return "Conversant";
            case TAP_IT:
                return "Phunwhare";
            case APPLOVIN:
                return "AppLovin";
            case START_APP:
                return "StartApp";
            default:
                // UNKNOWN has no name, so calling toString on it throws.
                throw new IllegalArgumentException();
        }
    }
}
