// Stand-in for the Greystripe (Conversant) SDK, not the real one: only the members AdLib calls.
package com.greystripe.sdk;

/** An ad that the listener's callbacks name. */
public interface GSAd {
}
