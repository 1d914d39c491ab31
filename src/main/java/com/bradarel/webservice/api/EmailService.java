package com.bradarel.webservice.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 邮件服务。
 */
public interface EmailService {
    /**
     * 获取通讯录。
     */
    @GET("services/json/email/getContactList")
    Call<ResponseBody> getContactList();

    /**
     * 获取邮箱地址。
     */
    @GET("services/json/email/getEmailBoxAddressList")
    Call<ResponseBody> getEmailBoxAddressList();

    /**
     * 分页获取邮件列表。
     *
     * @param boxId           邮件地址Id
     * @param senderAddress   发件人地址|空串
     * @param timePeriod      0:全部时间 1:本周 2:本月 1-12:指定月
     * @param keyword         关键词
     * @param attachmentSign  是否过滤无附件邮件
     * @param sort            排序字段
     * @param type            排序方式
     * @param queryBegainRows 起始数据位置
     * @param queryRowsNumber 查询数据行
     */
    @FormUrlEncoded
    @POST("services/json/email/getSortMailListByTimePeriod")
    Call<ResponseBody> getSortMailListByTimePeriod(@Field("boxId") long boxId,
                                                   @Field("senderAddress") String senderAddress,
                                                   @Field("timePeriod") int timePeriod,
                                                   @Field("keyword") String keyword,
                                                   @Field("isFilterNoAttachment") boolean attachmentSign,
                                                   @Field("sortField") String sort,
                                                   @Field("sortType") int type,
                                                   @Field("index") int queryBegainRows,
                                                   @Field("sum") int queryRowsNumber);

    /**
     * 删除邮件。
     *
     * @param mailId 邮件Id。
     */
    @GET("services/json/email/delEmail/{mailId}")
    Call<ResponseBody> delEmail(@Path("mailId") long mailId);

    /**
     * 获取邮件详情。
     */
    @GET("services/json/email/getMailDetail/{mailId}")
    Call<ResponseBody> getMailDetail(@Path("mailId") long mailId);

    /**
     * 新建邮件。
     *
     * @param boxId      邮件地址Id
     * @param title      标题名
     * @param recipients 收件人邮件地址列表，多个值以";"(英文分号)号分隔
     * @param content    邮件内容
     * @param idList     附件Id列表
     */
    @FormUrlEncoded
    @POST("services/json/email/sendEmail")
    Call<ResponseBody> sendEmail(@Field("boxId") long boxId,
                                 @Field("title") String title,
                                 @Field("receiverString") String recipients,
                                 @Field("content") String content,
                                 @Field("fileIdString") String idList);
}
