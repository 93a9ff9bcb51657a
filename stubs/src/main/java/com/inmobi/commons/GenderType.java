// Stand-in for the older InMobi SDK, not the real one: only the members AdLib calls.
package com.inmobi.commons;

public enum GenderType { FEMALE, MALE }
