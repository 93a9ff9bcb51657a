// Stand-in for the Greystripe (Conversant) SDK, not the real one: only the members AdLib calls.
package com.greystripe.sdk;

public enum GSAdErrorCode { INVALID_APPLICATION_ID }
