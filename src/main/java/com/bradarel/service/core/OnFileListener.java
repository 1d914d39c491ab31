/*
 * Callbacks tracing one keyed file transfer through start, progress, completion, error or stop.
 */
package com.bradarel.service.core;

import java.io.File;

public interface OnFileListener {

    void onStart(String key, File file);

    void onProgress(String key, long offset, long size, File file);

    void onComplete(String key, long size, String hash, File file);

    void onError(String key, int error, File file);

    void onStop(String key, File file);
}
