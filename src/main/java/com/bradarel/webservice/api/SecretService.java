/*
 * Declares two endpoints for a file's security level: a GET by file id that reads the
 * account-level secret information, and a POST that sets it from a body sent with a fixed
 * application/json Content-Type.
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

public interface SecretService {
    /**
     * 获取文件的账号密级信息
     * @param fileId
     * @return
     */
    @GET("services2/secret/getFileAccountSecret/{fileId}")
    Call<ResponseBody> getFileAccountSecret(@Path("fileId") long fileId);

    /**
     * 设置文件的保密密级等属性
     * @param xmlBody
     * @return
     */
    @Headers("Content-Type: application/json")
    @POST("services2/secret/setFileSecretInfo")
    Call<ResponseBody> setFileSecretInfo(@Body RequestBody xmlBody);
}
