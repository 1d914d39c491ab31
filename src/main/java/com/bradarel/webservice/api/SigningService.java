/*
 * Declares the endpoints for signing activities on files: launching, approving, rejecting and
 * leaving edit mode, plus lookups by file or activity id and list queries. Lookups by id are plain
 * GETs with the id in the path; every other call posts a caller-built RequestBody. Each returns an
 * unexecuted Call with a raw ResponseBody left to the caller to parse.
 */
package com.bradarel.webservice.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The fixed application/json header overrides the media type of each posted RequestBody, so the
 * body is always labelled JSON even where the parameter is named xmlBody. checkActivity takes a
 * file id, while getActivityDetail and getSignatureCount take an activity id.
 */
public interface SigningService {
    /**
     * 同意提议。
     * @param xmlBody
     * @return
     */
    @Headers("Content-Type: application/json")
    @POST("services2/signing/approveActivity")
    Call<ResponseBody> approveActivity(@Body RequestBody xmlBody);

    /**
     * 检查是否存在签署活动。
     * @param fileId
     * @return
     */
    @GET("services2/signing/checkActivity/{fileId}")
    Call<ResponseBody> checkActivity(@Path("fileId") long fileId);

    /**
     * 退出签署活动编辑状态。
     * @param xmlBody
     * @return
     */
    @Headers("Content-Type: application/json")
    @POST("services2/signing/exitSigningEdit")
    Call<ResponseBody> exitSigningEdit(@Body RequestBody xmlBody);

    /**
     * 获取签署活动（带签署人列表）信息。
     * @param activityId
     * @return
     */
    @GET("services2/signing/getActivityDetail/{activityId}")
    Call<ResponseBody> getActivityDetail(@Path("activityId") long activityId);

    /**
     * 根据签署活动id获取密级不够的用户信息列表。
     * @param xmlBody
     * @return
     */
    @Headers("Content-Type: application/json")
    @POST("services2/signing/getLowSecretLevelUser")
    Call<ResponseBody> getLowSecretLevelUser(@Body RequestBody xmlBody);

    /**
     * 获取我的签署活动列表。
     * @param xmlBody
     * @return
     */
    @Headers("Content-Type: application/json")
    @POST("services2/signing/getMyActivityList")
    Call<ResponseBody> getMyActivityList(@Body RequestBody xmlBody);

    /**
     * 获取活动签名数量。
     * @param id 签署活动id（activityId）
     * @return
     */
    @GET("services2/signing/getSignatureCount/{activityId}")
    Call<ResponseBody> getSignatureCount(@Path("activityId") long id);

    /**
     * 获取签署活动列表。
     * @param xmlBody
     * @return
     */
    @Headers("Content-Type: application/json")
    @POST("services2/signing/getSigningActivityList")
    Call<ResponseBody> getSigningActivityList(@Body RequestBody xmlBody);

    /**
     * 发起签署活动。
     * @param xmlBody
     * @return
     */
    @Headers("Content-Type: application/json")
    @POST("services2/signing/launchActivity")
    Call<ResponseBody> launchActivity(@Body RequestBody xmlBody);

    /**
     * 拒绝提议。
     * @param xmlBody
     * @return
     */
    @Headers("Content-Type: application/json")
    @POST("services2/signing/rejectActivity")
    Call<ResponseBody> rejectActivity(@Body RequestBody xmlBody);

}
