/*
 * Downloads a response body into a file. When a target file is set, toBytes streams the body
 * straight into it in 8 KB chunks and posts progress after each chunk. It then returns an empty
 * array, so the body is not kept in memory. Without a target, the parent toBytes handles the body.
 * response() reports the target file, or the app's cache directory when none was set.
 */
package com.android.volley;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class FileRequest extends BaseRequest<File> {

    private File mFile;

    private FileRequest(int method, String url, Listener<File> listener,
                       ErrorListener errorListener, Map<String, String> params) {
        super(method, url, listener, errorListener, params);
    }

    public static FileRequest get(String url, Listener<File> listener, ErrorListener errorListener) {
        return new FileRequest(Method.GET, url, listener, errorListener, new HashMap<String, String>());
    }

    public static FileRequest post(String url, Listener<File> listener, ErrorListener errorListener, Map<String, String> params) {
        return new FileRequest(Method.POST, url, listener, errorListener, params);
    }

    /**
     * 指定file
     */
    public FileRequest setFile(File file) {
        mFile = file;
        return this;
    }

    @Override
    protected Response<File> response(NetworkResponse response) {
        // With no file set, the result is the cache directory itself; the body was handled by the
        // parent toBytes and was not written here.
        mFile = mFile != null ? mFile : getContext().getCacheDir();
        return Response.success(mFile);
    }


    @Override
    byte[] toBytes(HttpResponse response,
                   ResponseDelivery delivery) throws IOException, ServerError {

        // getContentLength is negative when the length is unknown, so only an explicit zero-length
        // body returns early; with an unknown length, progress reports a negative total.
        long total = response.getEntity().getContentLength();
        if (total == 0) {
            return new byte[]{};
        }

        if (mFile != null) {
            InputStream input = response.getEntity().getContent();
            // FileOutputStream replaces any existing content of the file.
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(mFile));
            byte data[] = new byte[8192];
            long count = 0;
            int length;
            while ((length = input.read(data)) != -1) {
                output.write(data, 0, length);
                count += length;
                // For a 20000-byte body read in full chunks, progress reports 8192, 16384 and then
                // 20000.
                delivery.postProgress(this, total, count);
            }
            output.flush();
            output.close();
            // consumeContent releases the entity's stream once the body has been copied.
            response.getEntity().consumeContent();
            return new byte[]{};
        }

        // setFile must be called before the request runs for the streaming path to be taken.
        return super.toBytes(response, delivery);
    }
}
