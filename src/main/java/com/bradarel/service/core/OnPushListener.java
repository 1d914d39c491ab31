/*
 * Receives push events for a key: a heartbeat time or a typed payload.
 */
package com.bradarel.service.core;

import android.os.Parcelable;

public interface OnPushListener {

    void onPushTime(String key, long time);

    void onPush(String key, int type, Parcelable info);
}
