package com.garsavio.android.utils;

/**
 * The name the Replay methods use for diagnostics.ElementTrace.
 */
public class ElementTrace extends com.garsavio.android.diagnostics.ElementTrace {
}
