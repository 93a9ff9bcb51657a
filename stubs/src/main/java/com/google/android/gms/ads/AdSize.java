// Stand-in for the AdMob SDK, not the real one: only the members AdLib calls.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
