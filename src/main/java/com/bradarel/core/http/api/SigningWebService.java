/*
 * Declares Retrofit calls for signing activities: listing them, reading detail and signature
 * counts, and launching, approving, rejecting, deleting or unlocking them. Only the two reads take
 * an id in the path. Every other call posts a JSON RequestBody built by the caller, with
 * Content-Type fixed to application/json by @Headers.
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

public interface SigningWebService {

    @Headers("Content-Type: application/json")
    @POST("services2/signing/getSigningActivityList")
    Call<ResponseBody> getSigningActivityList(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("services2/signing/getLaunchActivityList")
    Call<ResponseBody> getLaunchActivityList(@Body RequestBody body);

    /**
     * activityId is a long path segment, e.g. 55 gives services2/signing/getActivityDetail/55. The
     * signature-count call below is addressed the same way.
     */
    @GET("services2/signing/getActivityDetail/{activityId}")
    Call<ResponseBody> getActivityDetail(@Path("activityId") long activityId);

    @GET("services2/signing/getSignatureCount/{activityId}")
    Call<ResponseBody> getSignatureCount(@Path("activityId") long activityId);

    @Headers("Content-Type: application/json")
    @POST("services2/signing/getLowSecretLevelUser")
    Call<ResponseBody> getLowSecretLevelUser(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("services2/signing/deleteActivity")
    Call<ResponseBody> deleteActivity(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("services2/signing/launchActivity")
    Call<ResponseBody> launchActivity(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("services2/signing/approveActivity")
    Call<ResponseBody> approveActivity(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("services2/signing/rejectActivity")
    Call<ResponseBody> rejectActivity(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("services2/signing/unlockSigning")
    Call<ResponseBody> unlockSigning(@Body RequestBody body);
}
