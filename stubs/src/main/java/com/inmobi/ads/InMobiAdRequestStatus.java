// Stand-in for the InMobi SDK, not the real one: only the members AdLib calls.
package com.inmobi.ads;

public final class InMobiAdRequestStatus {
    private final String mMessage;

    InMobiAdRequestStatus(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
