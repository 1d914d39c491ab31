/*
 * Retrofit calls that take a full URL each: a multipart POST of one part and a GET.
 */
package com.bradarel.webservice;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FileWebService {
    @Multipart
    @POST
    Call<ResponseBody> upload(@Url String url, @Part MultipartBody.Part file);

    /**
     * The body is read as a stream rather than buffered whole in memory.
     */
    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);
}
