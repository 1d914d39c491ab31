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
 * 通知服务。
 */
public interface DocNotifyService {
    /**
     * 新建通知。
     */
    @Headers("Content-Type: application/json")
    @POST("services2/docNotify/addDocNotify")
    Call<ResponseBody> addDocNotify(@Body RequestBody body);

    /**
     * 删除通知。
     */
    @Headers("Content-Type: application/json")
    @POST("services2/docNotify/deleteDocNotify")
    Call<ResponseBody> deleteDocNotify(@Body RequestBody body);

    /**
     * 查看我的通知。
     *
     * @param status 1:等待facilitator审核 2:审核完成未细化 3:细化完成即将发布 4:已发布 5:发布被退回
     * @param from   从第几条数据开始,从0开始
     * @param rows   表示每页几条数据
     */
    @POST("services2/docNotify/getMyNotifyDetailList/{type}/{from}/{rows}")
    Call<ResponseBody> getMyNotifyDetailList(@Path("type") int status,
                                             @Path("from") int from,
                                             @Path("rows") int rows,
                                             @Body RequestBody body);

    /**
     * 查看我发出的通知。
     *
     * @param status 1:等待facilitator审核 2:审核完成未细化 3:细化完成即将发布 4:已发布 5:发布被退回
     * @param from   从第几条数据开始,从0开始
     * @param rows   表示每页几条数据
     */
    @POST("services2/docNotify/getSentNotifyDetailList/{type}/{from}/{rows}")
    Call<ResponseBody> getSentNotifyDetailList(@Path("type") int status,
                                               @Path("from") int from,
                                               @Path("rows") int rows,
                                               @Body RequestBody body);

    /**
     * 新增通知消息。
     *
     * @param id 通知ID。
     */
    @POST("services2/docNotify/addNotifyMessage/{notifyId}")
    Call<ResponseBody> addNotifyMessage(@Path("notifyId") long id, @Body RequestBody body);

    /**
     * 删除通知消息。
     *
     * @param id 通知消息ID。
     */
    @GET("services2/docNotify/deleteNotifyMessage/{messageId}")
    Call<ResponseBody> deleteNotifyMessage(@Path("messageId") long id);

    /**
     * 获取通知点赞和评论的相关人。
     *
     * @param id 通知ID
     */
    @Deprecated
    @GET("services2/docNotify/getNotifyStatisticDetail/{notifyId}")
    Call<ResponseBody> getNotifyStatisticDetail(@Path("notifyId") long id);

    /**
     * 获取通知详情。
     *
     * @param id 通知ID
     */
    @GET("services2/docNotify/getNotifyDetail/{notifyId}")
    Call<ResponseBody> getNotifyDetail(@Path("notifyId") long id);

    /**
     * 审核通知通过。
     *
     * @param id 通知ID
     */
    @GET("services2/docNotify/approveDocNotify/{notifyId}")
    Call<ResponseBody> approveDocNotify(@Path("notifyId") long id);

    /**
     * 审核通知退回。
     *
     * @param id 通知ID
     */
    @GET("services2/docNotify/rejectDocNotify/{notifyId}")
    Call<ResponseBody> rejectDocNotify(@Path("notifyId") long id);
}
