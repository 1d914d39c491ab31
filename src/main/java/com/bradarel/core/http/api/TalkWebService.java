/*
 * Declares the chat and discussion-group endpoints as a Retrofit interface. Each method only
 * builds an unexecuted Call, and the caller must run it and parse the raw ResponseBody itself.
 * Most methods are GETs that carry every argument as a URL path segment, under the services/json,
 * services/rest or services2 prefixes. setupWorkshop and addTalkMsg instead send form-encoded POST
 * fields. The methods share no state here, so nothing in the interface fixes an order in which
 * they must be called.
 */
package com.bradarel.core.http.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Path parameters marked encoded = true are inserted into the URL verbatim, so the caller must
 * percent-encode them first or a slash or space would split the path. These are the date segment
 * of both message-list calls, talkName, and filename in addFile and addImage. The filename
 * segments of addCiteFile and addCiteFolder lack that flag, so Retrofit encodes those itself. The
 * time value travels as a String in the segment named date, so -1 is sent as the text "-1".
 * addFile and addImage pass only a name and a byte length and carry no file content.
 */
public interface TalkWebService {//即时通讯

    /**
     * 获取消息列表
     *
     * @param talkId 会话ID
     * @param time   当小于0的时候查询所有消息，否则从该时间开始查询以前的消息
     * @param row    记录条数
     */
    @GET("services/json/talk/getMsgListBefore/{talkId}/{date}/{row}")
    Call<ResponseBody> getMsgListBefore(@Path("talkId") long talkId, @Path(
            value = "date", encoded = true) String time, @Path("row") int row);

    /**
     * 获取消息列表
     *
     * @param talkId 会话ID
     * @param time   当小于0的时候查询所有消息，否则从该时间开始查询新的消息
     */
    @GET("services/json/talk/getMsgListAfter/{talkId}/{date}")
    Call<ResponseBody> getMsgListAfter(@Path("talkId") long talkId, @Path(
            value = "date", encoded = true) String time);

    /**
     * 获取所有会话列表
     */
    @GET("services/json/talk/getTalkByUserId/{userId}")
    Call<ResponseBody> getTalkByUser(@Path("userId") long userId);

    /**
     * 获取单个会话
     */
    @GET("services/json/talk/getTalkByTalkId/{talkId}")
    Call<ResponseBody> getTalkByTalkId(@Path("talkId") long talkId);

    /**
     * 获取所有讨论组列表
     */
    @GET("services/json/talk/getWorkshopList")
    Call<ResponseBody> getWorkshopList();

    /**
     * 设置讨论组
     */
    @FormUrlEncoded
    @POST("services/json/talk/setupWorkshop")
    Call<ResponseBody> setupWorkshop(@Field("talkId") long talkId //
            , @Field("accountIdString") String accountIds//
            , @Field("groupIdString") String groupIds//
            , @Field("serverIdString") String serverIds//
            , @Field("fileIdString") String fileIds//
            , @Field("folderIdString") String folderIds);

    /**
     * 获取参与人列表
     */
    @GET("services/json/talk/getTalkParticipantList/{talkId}")
    Call<ResponseBody> getTalkParticipantList(@Path("talkId") long talkId);

    /**
     * 增加讨论组
     */
    @GET("services/rest/talk/addWorkshop/{talkName}")
    Call<ResponseBody> addWorkshop(@Path(value = "talkName", encoded = true) String talkName);

    /**
     * 解散讨论组
     */
    @GET("services/rest/talk/delWorkshop/{talkId}")
    Call<ResponseBody> delWorkshop(@Path("talkId") long talkId);

    /**
     * 退出讨论组
     */
    @GET("services/rest/talk/quitWorkshop/{talkId}")
    Call<ResponseBody> quitWorkshop(@Path("talkId") long talkId);//quitWorkshop

    /**
     * 讨论组更名
     */
    @GET("services/rest/talk/changeWorkshopName/{talkId}/{talkName}")
    Call<ResponseBody> changeWorkshopName(@Path("talkId") long talkId, @Path(value = "talkName", encoded = true) String talkName);

    /**
     * 转发文件
     */
    @GET("services/rest/talk/forwardTalkFile/{talkId}/{fileId}")
    Call<ResponseBody> forwardTalkFile(@Path("talkId") long talkId, @Path("fileId") long fileId);

    /**
     * 讨论组引入文件
     */
    @GET("services/rest/talk/addCiteFile2/{talkId}/{serverId}/{fileId}/{folderId}/{filename}")
    Call<ResponseBody> addCiteFile(@Path("talkId") long talkId, @Path("serverId") long serverId//
            , @Path("fileId") long fileId, @Path("folderId") long folderId//
            , @Path("filename") String filename);

    /**
     * 讨论组引入文件夹
     */
    @GET("services/rest/talk/addCiteFolder2/{talkId}/{serverId}/{folderId}/{parentId}/{filename}")
    Call<ResponseBody> addCiteFolder(@Path("talkId") long talkId, @Path("serverId") long serverId//
            , @Path("folderId") long folderId, @Path("parentId") long parentId, @Path("filename") String filename);

    /**
     * 发送文件
     */
    @GET("services/rest/talk/addFile/{talkId}/{filename}/{length}")
    Call<ResponseBody> addFile(@Path("talkId") long talkId, @Path(value = "filename", encoded = true) String filename, @Path("length") long length);

    /**
     * 发送图片
     */
    @GET("services/rest/talk/addImage/{talkId}/{filename}/{length}")
    Call<ResponseBody> addImage(@Path("talkId") long talkId, @Path(value = "filename", encoded = true) String filename, @Path("length") long length);

    /**
     * 导出讨论组文件
     */
    @GET("services2/talk/dumpTalkFile/{talkId}/{type}/{fileId}")
    Call<ResponseBody> dumpTalkFile(@Path("talkId") long talkId, @Path("type") int type, @Path("fileId") long fileId);

    /**
     * 发送消息
     */
    @FormUrlEncoded
    @POST("services/json/talk/addTalkMsg")
    Call<ResponseBody> addTalkMsg(@Field("talkId") long talkId, @Field("content") String content);

    /**
     * 获取会话的时间和我的会话阅读时间
     */
    @GET("services/json/talk/getReadTimeList/{talkId}")
    Call<ResponseBody> getReadTimeList(@Path("talkId") long talkId);

    /**
     * 会话阅读完毕
     * 当前正在与我发生会话，如果收到新消息，告知服务器已阅读，不再发送离线且未读消息
     *
     * @param talkId 会话ID
     */
    @GET("services/rest/talk/readingTalkMsg/{talkId}")
    Call<ResponseBody> reading(@Path("talkId") long talkId);

}
