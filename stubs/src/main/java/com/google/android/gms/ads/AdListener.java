// Stand-in for the AdMob SDK, not the real one: only the members AdLib calls.
package com.google.android.gms.ads;

/**
 * Called on the main thread: loaded or failed after loadAd, opened when the ad covers the screen,
 * left application on a tap that leaves the app, closed when the ad goes away.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
