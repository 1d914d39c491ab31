package com.bradarel.service.core;

/**
 * State.
 */
public enum State {
    /** Normal. */
    normal,
    /** Exception. */
    exception
}
