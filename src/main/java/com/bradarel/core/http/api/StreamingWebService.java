/*
 * Declares Retrofit calls for raw file transfer: streamed downloads by URL or by file id and
 * version, and multipart uploads to one UploadServlet path. Download bodies are not buffered, so
 * callers must consume and close them.
 */
package com.bradarel.core.http.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface StreamingWebService {
    @GET
    @Streaming
    Call<ResponseBody> download(@Url String url);

    /**
     * version is a query parameter. A null version is left out, which yields the same URL as the
     * single-argument overload below.
     */
    @GET("DownloadServlet")
    @Streaming
    Call<ResponseBody> download(@Query("fileId") long fileId, @Query("version") String version);

    @GET("DownloadServlet")
    @Streaming
    Call<ResponseBody> download(@Query("fileId") long fileId);

    @Multipart
    @POST("UploadServlet")
    Call<ResponseBody> editing(@Part("fileId") RequestBody fileId,
                               @Part("version") RequestBody version,
                               @Part MultipartBody.Part file);

    @Multipart
    @POST("UploadServlet")
    Call<ResponseBody> editing(@Part("fileId") RequestBody fileId,
                               @Part("version") RequestBody version,
                               @Part("processId") RequestBody processId,
                               @Part MultipartBody.Part file);

    /**
     * Sends the sha1 and fakeFileId values as named parts alongside the file part, all to the same
     * UploadServlet path as editing.
     */
    @Multipart
    @POST("UploadServlet")
    Call<ResponseBody> upload(@Part("fakeFileId") RequestBody fakeFileId,
                              @Part("sha1") RequestBody sha1,
                              @Part MultipartBody.Part file);
}
