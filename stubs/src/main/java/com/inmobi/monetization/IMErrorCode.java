// Stand-in for the older InMobi SDK, not the real one: only the members AdLib calls.
package com.inmobi.monetization;

public enum IMErrorCode { INVALID_REQUEST }
