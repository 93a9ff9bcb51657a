// Stand-in for the AppLovin SDK, not the real one: only the members AdLib calls.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
