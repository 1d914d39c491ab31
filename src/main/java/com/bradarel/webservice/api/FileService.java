/*
 * Declares the Retrofit endpoints that move file bytes: two streaming downloads and three
 * multipart uploads. Each returns an unexecuted Call whose raw ResponseBody the caller must read
 * and close. Methods taking @Url send the request to the absolute or base-relative address given.
 * The token variants put the string verbatim into the Authorization header.
 */
package com.bradarel.webservice.api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Only the first upload overload has a fixed path, which is resolved against the Retrofit base
 * URL.
 */
public interface FileService {
    /**
     * 下载。
     */
    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);

    /**
     * 下载。
     */
    @Streaming
    @GET
    Call<ResponseBody> download(@Header("Authorization") String token, @Url String url);

    /**
     * 上传。
     */
    @POST("UploadServlet")
    @Multipart
    Call<ResponseBody> upload(
            @Part("fakeFileId") RequestBody fakeFileId,
            @Part("sha1") RequestBody sha1,
            @Part MultipartBody.Part file);

    /**
     * 上传。
     */
    @POST
    @Multipart
    Call<ResponseBody> upload(@Url String url, @Part MultipartBody.Part file);

    /**
     * 上传。
     */
    @POST
    @Multipart
    Call<ResponseBody> upload(
            @Header("Authorization") String token,
            @Url String url,
            @Part("talkFileId") RequestBody talkFileId,
            @Part MultipartBody.Part file);
}
