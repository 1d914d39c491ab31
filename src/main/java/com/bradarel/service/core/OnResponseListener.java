/*
 * Sink for response bytes that returns whether they were handled, such as written.
 */
package com.bradarel.service.core;

public interface OnResponseListener {

    boolean onResponse(byte[] bytes);
}
