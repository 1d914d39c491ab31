/*
 * Download request that writes the response body straight to a chosen file and reports progress
 * per chunk, rather than holding the body in memory. toBytes does the streaming and returns an
 * empty array; response then hands the listener the target file.
 */
package com.android.volley.request;

import android.os.Environment;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.ServerError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;

public class FileRequest extends AuthorizationRequest<File> {

    /**
     * Target file. When it is null, the body is read by the parent's toBytes, and response reports
     * the public Downloads directory instead.
     */
    private File mFile;

    private FileRequest(String url, Response.Listener<File> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    private FileRequest(String url, Response.Listener<File> listener, Response.ErrorListener errorListener,
                        Map<String, String> params) {
        super(url, listener, errorListener, params);
    }

    private FileRequest(String url, Response.Listener<File> listener, Response.ErrorListener errorListener,
                        String jsonParams) {
        super(url, listener, errorListener, jsonParams);
    }

    public static FileRequest get(String url,
                                  Response.Listener<File> listener,
                                  Response.ErrorListener errorListener) {
        return new FileRequest(url, listener, errorListener);
    }

    public static FileRequest post(String url,
                                   Response.Listener<File> listener,
                                   Response.ErrorListener errorListener,
                                   Map<String, String> params) {
        return new FileRequest(url, listener, errorListener, params);
    }

    public static FileRequest post(String url,
                                   Response.Listener<File> listener,
                                   Response.ErrorListener errorListener,
                                   String jsonParams) {
        return new FileRequest(url, listener, errorListener, jsonParams);
    }

    /**
     * 设置下载输出文件
     */
    public FileRequest setFile(File file) {
        mFile = file;
        return this;
    }

    @Override
    protected Response<File> response(NetworkResponse response) {
        // This only fills in the reported file and writes nothing. A null target therefore yields
        // the Downloads directory itself, not a file inside it.
        mFile = mFile == null ? Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOWNLOADS) : mFile;
        return Response.success(mFile);
    }

    @Override
    protected byte[] toBytes(HttpResponse response, ResponseDelivery delivery) throws IOException, ServerError {
        long len = response.getEntity().getContentLength();
        long totalRead = 0;
        // A declared length of 0 skips reading. An unknown length (-1 from the entity) still
        // streams, and progress then reports -1 as the total.
        if (len == 0) {
            return new byte[]{};
        }
        if (mFile == null) {
            return super.toBytes(response, delivery);
        }
        InputStream content = response.getEntity().getContent();
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream
                (mFile));
        // Reads in chunks of 8192 bytes. For a 20000-byte body whose reads fill the buffer,
        // progress is posted at 8192, 16384 and 20000.
        byte[] buff = new byte[8192];
        int count;
        while (true) {
            count = content.read(buff);
            if (count == -1) {
                break;
            }
            bufferedOutputStream.write(buff, 0, count);
            totalRead += count;
            delivery.postProgress(this, len, totalRead);
        }
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
        // Flushing and closing happen before the entity is consumed, so the file is complete when
        // the method returns. The returned empty array carries no data because all of it went to
        // mFile.
        response.getEntity().consumeContent();
        return new byte[]{};
    }

}
