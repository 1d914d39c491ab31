package com.bradarel.core.http.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 信鸽推送接口
 */
public interface XinGePushWebService {

    /**
     * 信鸽-客户端注册
     *
     * @param body {"accountId":"xxx","token":"device token"}
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/xg/register")
    Call<ResponseBody> register(@Body RequestBody body);

    /**
     * 信鸽-客户端APP状态
     *
     * @param body {"accountId":"xxx","foreground":true}
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/xg/foreground")
    Call<ResponseBody> foreground(@Body RequestBody body);

    /**
     * 信鸽-客户端取消注册
     *
     * @param body {"accountId":"xxx"}
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/xg/unregister")
    Call<ResponseBody> unregister(@Body RequestBody body);

    /**
     * 信鸽-推送回调
     *
     * @param client   发送方 BEE_CLIENT 连接
     * @param push     接收方  推送
     * @param identity 消息唯一ID, 获取消息状态时使用
     */
    @GET("services2/xg/callback/{client}/{push}/{identity}")
    Call<ResponseBody> callback(@Path("client") int client, @Path("push") int push, @Path("identity") long identity);
}
