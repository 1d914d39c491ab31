package com.bradarel.core.socket.utils;

/**
 * Connection and cache keys for the core.socket generation: the same keys as
 * {@link com.bradarel.service.core.KeyUtils}, which it joins.
 */
public class KeyUtils extends com.bradarel.service.core.KeyUtils {
}
