/*
 * Declares two Retrofit calls: one reads a file's secret info by a path id, and one updates it by
 * posting a JSON body built by the caller, with Content-Type forced to application/json.
 */
package com.bradarel.core.http.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface SecretWebService {
    @GET("services2/secret/getFileAccountSecret/{fileId}")
    Call<ResponseBody> getFileAccountSecret(@Path("fileId") long fileId);

    @Headers("Content-Type: application/json")
    @POST("services2/secret/setFileSecretInfo")
    Call<ResponseBody> setFileSecretInfo(@Body RequestBody body);
}
