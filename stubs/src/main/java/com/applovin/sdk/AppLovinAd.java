// Stand-in for the AppLovin SDK, not the real one: only the members AdLib calls.
package com.applovin.sdk;

/** One ad as the ad service delivers it. */
public final class AppLovinAd {
    AppLovinAd() {
    }
}
