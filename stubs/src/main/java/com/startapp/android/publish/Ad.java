// Stand-in for the StartApp SDK, not the real one: only the members AdLib calls.
package com.startapp.android.publish;

/** An ad that the listeners' callbacks name. */
public class Ad {
}
