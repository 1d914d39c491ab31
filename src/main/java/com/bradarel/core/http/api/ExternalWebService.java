package com.bradarel.core.http.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 外链.
 */
public interface ExternalWebService {
    /**
     * 创建外链
     *
     * @param jsonBody 请求体
     *                 {
     *                 "fileId": 0,
     *                 "validTime": 0,
     *                 "share": false,
     *                 "pwd": "string",
     *                 "preview": 0,
     *                 "download": 1,
     *                 "watermarkId": 0,
     *                 "validType": 1,
     *                 "validDate": 
     *                 }
     * @return Call<ResponseBody>
     */
    @Headers("Content-Type: application/json")
    @POST("services2/external/createExternalFile")
    Call<ResponseBody> createExternalFile(@Body RequestBody jsonBody);

    /**
     * 创建文件夹外链协作链接
     *
     * @param jsonBody 请求体
     *                 {
     *                 "fileId": 0,
     *                 "folderId": 35408,
     *                 "authority": "DownF,UploadF",
     *                 "userName": "string",
     *                 "validTime": 0,
     *                 "mark": "string",
     *                 "emails": "string"
     *                 }
     * @return Call<ResponseBody>
     */
    @Headers("Content-Type: application/json")
    @POST("services2/external/createExternalFolder")
    Call<ResponseBody> createExternalFolder(@Body RequestBody jsonBody);

    /**
     * 修改外连接
     *
     * @param jsonBody 请求体
     *                 {
     *                 "id": 0,
     *                 "share": false,
     *                 "pwd": "string",
     *                 "preview": 0,
     *                 "download": 0,
     *                 "validType": 0,
     *                 "validDate": "yyyy-MM-dd",
     *                 "watermarkId": 0
     *                 }
     * @return Call<ResponseBody>
     */
    @Headers("Content-Type: application/json")
    @POST("services2/external/modifyExternal")
    Call<ResponseBody> modifyExternal(@Body RequestBody jsonBody);

    /**
     * 取消外联接
     *
     * @param externId externId
     * @return Call<ResponseBody>
     */
    @GET("services/json/external/cancelExternal/{externalId}")
    Call<ResponseBody> cancelExternal(@Path("externalId") long externId);

    /**
     * 获取系统默认.
     *
     * @return Call<ResponseBody>
     */
    @GET("services2/system/getExternalBasicConfig")
    Call<ResponseBody> getBasicConfig();

    /**
     * 获取当前水印列表
     *
     * @param fileId fileId
     * @return Call<ResponseBody>
     */
    @GET("services2/watermark/getExternalWatermarkList/{watermarkId}")
    Call<ResponseBody> getWatermarkList(@Path("watermarkId") long fileId);

    /**
     * 获取外链列表
     *
     * @return Call<ResponseBody>
     */
    @GET("services/json/external/getMyExternalList")
    Call<ResponseBody> getMyExternalList();

    /**
     * 获取文件夹外联
     *
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @GET("services/json/external/getExternalListByFolderId/{folderId}")
    Call<ResponseBody> getExternalListByFolderId(@Path("folderId") long folderId);

    /**
     * 获取文件外联
     *
     * @param fileId fileId
     * @return Call<ResponseBody>
     */
    @GET("services/json/external/getExternalListByFileId/{fileId}")
    Call<ResponseBody> getExternalListByFileId(@Path("fileId") long fileId);

    /**
     * 获取外联信息
     *
     * @param fileId fileId
     * @return Call<ResponseBody>
     */
    @GET("services/json/external/getExternalInfo/{externalId}")
    Call<ResponseBody> getExternalInfo(@Path("externalId") long fileId);

    /**
     * 发外链邮件
     *
     * @param fileId fileId
     * @return Call<ResponseBody>
     */
    @FormUrlEncoded
    @POST("services2/external/sendExternalMail")
    Call<ResponseBody> sendExternalMail(@Field("externalId") long fileId, @Field("mails") String mails);
}
