package com.bradarel.core.http.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 邮件服务.
 */
public interface EmailWebService {
    /**
     * 发送邮件
     *
     * @param boxId          邮箱id
     * @param title          标题
     * @param receiverString 收件人
     * @param content        内容
     * @param fileIdString   附件文件id
     */
    @FormUrlEncoded
    @POST("services/json/email/sendEmail")
    Call<ResponseBody> sendEmail(@Field("boxId") long boxId, @Field("title") String title, @Field("receiverString") String receiverString, @Field("content") String content, @Field("fileIdString") String fileIdString);

    /**
     * 获取邮件地址
     */
    @GET("services/json/email/getEmailBoxAddressList")
    Call<ResponseBody> getEmailBoxAddressList();

    /**
     * 获取邮件列表
     *
     * @param boxId             邮箱id
     * @param timePeriod        时间段
     * @param isFilterNoAttachment 是否过滤无附件的邮件
     * @param index             拉取邮件开始序号
     * @param sum               拉取邮件数量
     */
    @FormUrlEncoded
    @POST("services/json/email/getSortMailListByTimePeriod")
    Call<ResponseBody> getSortMailListByTimePeriod(@Field("boxId") long boxId, @Field("senderAddress") String senderAddress, @Field("timePeriod") int timePeriod, @Field("keyword") String keyword, @Field("isFilterNoAttachment") boolean isFilterNoAttachment, @Field("sortField") String sortField, @Field("sortType") int sortType, @Field("index") int index, @Field("sum") int sum);

    /**
     * 删除邮件
     *
     * @param mailId 邮件id
     */
    @GET("services/json/email/delEmail/{mailId}")
    Call<ResponseBody> delEmail(@Path("mailId") long mailId);

    /**
     * 获取邮件详情
     *
     * @param mailId 邮件id
     */
    @GET("services/json/email/getMailDetail/{mailId}")
    Call<ResponseBody> getMailDetail(@Path("mailId") long mailId);

    /**
     * 获取联系人列表
     */
    @GET("services/json/email/getContactList")
    Call<ResponseBody> getContactList();
}
