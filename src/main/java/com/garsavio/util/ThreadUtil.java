package com.garsavio.util;

/**
 * The name the input listeners use for ThreadUtils.
 */
public class ThreadUtil extends ThreadUtils {
}
