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
 * 外链服务。
 */
public interface ExternalService {
    /**
     * 获取我创建的外链列表。
     */
    @GET("services/json/external/getMyExternalList")
    Call<ResponseBody> getMyExternalList();

    /**
     * 获取外链详情。
     *
     * @param id 外链Id。
     */
    @GET("services/json/external/getExternalInfo/{externalId}")
    Call<ResponseBody> getExternalInfo(@Path("externalId") long id);

    /**
     * 获取某个文件添加的所有外链列表。
     *
     * @param id 文件id
     */
    @GET("services/json/external/getExternalListByFileId/{fileId}")
    Call<ResponseBody> getExternalListByFileId(@Path("fileId") long id);

    /**
     * 获取某个文件夹添加的所有外链列表。
     *
     * @param id 文件夹id
     */
    @GET("services/json/external/getExternalListByFolderId/{folderId}")
    Call<ResponseBody> getExternalListByFolderId(@Path("folderId") long id);

    /**
     * 创建文件外链。
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/external/createExternalFile")
    Call<ResponseBody> createExternalFile(@Body RequestBody bizBody);

    /**
     * 创建文件夹外链。
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/external/createExternalFolder")
    Call<ResponseBody> createExternalFolder(@Body RequestBody bizBody);

    /**
     * 修改外链。
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/external/modifyExternal")
    Call<ResponseBody> modifyExternal(@Body RequestBody bizBody);

    /**
     * 取消外链。
     *
     * @param id 外链Id。
     */
    @GET("services/json/external/cancelExternal/{externalId}")
    Call<ResponseBody> cancelExternal(@Path("externalId") long id);
}
