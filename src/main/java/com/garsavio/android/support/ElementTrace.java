package com.garsavio.android.support;

/**
 * The name GarsavioAndroidAutomation uses for diagnostics.ElementTrace.
 */
public class ElementTrace extends com.garsavio.android.diagnostics.ElementTrace {
}
