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
 * 文档通知.
 */
public interface DocNotifyWebService {


    /**
     * 查询通知列表
     *
     * @param status   0=待审批通知 1=已审批通知 2=不审批通知 4=全部通知(不包含已删除)
     * @param page     page
     * @param rows     rows
     * @param jsonBody 请求体，通过{to0}来指定其用{userId}代替
     *                 {
     *                 "name": "请输入要搜索的内容", 
     *                 "nodeUserId": "{to0}", 
     *                 "userId":""
     *                 }
     * @return Call<ResponseBody>
     */
    @POST("services2/docNotify/getMyNotifyDetailList/{type}/{from}/{rows}")
    Call<ResponseBody> getMyNotifyDetailList(@Path("type") int status, @Path("from") int page, @Path("rows") int rows, @Body RequestBody jsonBody);

    /**
     * 查询已发送通知列表
     *
     * @param status   0=已发送通知 1=失败通知 2=待审批通知 3=已审批通知 4=未审批通知
     * @param page     page
     * @param rows     rows
     * @param jsonBody 请求体，通过{to0}来指定其用{userId}代替
     *                 {
     *                 "name": "请输入要搜索的内容", 
     *                 "userId": "{to0}"
     *                 }
     * @return Call<ResponseBody>
     */
    @POST("services2/docNotify/getSentNotifyDetailList/{type}/{from}/{rows}")
    Call<ResponseBody> getSentNotifyDetailList(@Path("type") int status, @Path("from") int page, @Path("rows") int rows, @Body RequestBody jsonBody);

    /**
     * 获取通知详细（待审批）
     *
     * @param notifyId notifyId
     * @return Call<ResponseBody>
     */
    @GET("services2/docNotify/getNotifyDetail/{notifyId}")
    Call<ResponseBody> getNotifyDetail(@Path("notifyId") long notifyId);

    /**
     * 获取文档通知剩余审批列表
     *
     * @param notifyId notifyId
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services2/docNotify/getNotifyStatisticDetail/{notifyId}")
    Call<ResponseBody> getNotifyStatisticDetail(@Path("notifyId") long notifyId);


    /**
     * 通过申请
     *
     * @param notifyId notifyId
     * @return Call<ResponseBody>
     */
    @GET("services2/docNotify/approveDocNotify/{notifyId}")
    Call<ResponseBody> approveDocNotify(@Path("notifyId") long notifyId);

    /**
     * 拒绝申请
     *
     * @param notifyId notifyId
     * @return Call<ResponseBody>
     */
    @GET("services2/docNotify/rejectDocNotify/{notifyId}")
    Call<ResponseBody> rejectDocNotify(@Path("notifyId") long notifyId);

    /**
     * 对文档发起通知
     *
     * @param jsonBody 请求体，通过{to0}来指定其用{userId}代替
     *                 {"docIds": "6563",
     *                 "nodeId": "111",
     *                 "title": "测试对文档发起通知",
     *                 "remark": "详细说明",
     *                 "approveInfo": "审批说明",
     *                 "users": "{to0}",
     *                 "messageEnable": true,
     *                 "secondIds": "2323"
     *                 }
     * @return Call<ResponseBody>
     */
    @Headers("Content-Type: application/json")
    @POST("services2/docNotify/addDocNotify")
    Call<ResponseBody> addDocNotify(@Body RequestBody jsonBody);

    /**
     * 发送通知消息
     *
     * @param docNotifyId docNotifyId
     * @param jsonBody    请求文件
     *                    {
     *                    "message": "防守打法",
     *                    "opeId": "{to0}",
     *                    "uuid": "大大的"
     *                    }
     * @return Call<ResponseBody>
     */
    @POST("services2/docNotify/addNotifyMessage/{notifyId}")
    Call<ResponseBody> addNotifyMessage(@Path("notifyId") long docNotifyId, @Body RequestBody jsonBody);

    /**
     * 删除消息
     *
     * @param messageId messageId
     * @return Call<ResponseBody>
     */
    @GET("services2/docNotify/deleteNotifyMessage/{messageId}")
    Call<ResponseBody> deleteNotifyMessage(@Path("messageId") long messageId);

    /**
     * 删除通知
     *
     * @param jsonBody 请求文件
     *                 {
     *                 "opeId": "{to0}",
     *                 "messageIds": "23,22,23",
     *                 "uuid": "dd"
     *                 }
     * @return Call<ResponseBody>
     */
    @Headers("Content-Type: application/json")
    @POST("services2/docNotify/deleteDocNotify")
    Call<ResponseBody> deleteDocNotify(@Body RequestBody jsonBody);
}
