/*
 * Declares the endpoints for talks and workshops: listing workshops, loading a talk by id or by
 * user, paging messages around a timestamp, reading read state and participants, sending messages,
 * attaching uploaded or cited files and folders, managing workshop membership and name, and
 * forwarding or dumping talk files. Most calls are GETs that carry every argument as a path
 * segment; only message sending and workshop setup post form fields. Each returns an unexecuted
 * Call with a raw ResponseBody. A Call runs only once, so a retry needs clone().
 */
package com.bradarel.webservice.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Several string path values are declared encoded = true: the message date, file and image names,
 * and workshop names. Retrofit inserts these unchanged, so callers must percent-encode them first
 * or a slash or space will alter the path. The cited names in addCiteFile and addCiteFolder are
 * not marked, so Retrofit encodes those itself, and pre-encoded input would be encoded twice.
 * getMsgListBefore caps the result with a row count, while getMsgListAfter sends no limit.
 * setupWorkshop passes its account, group, server, file and folder id lists as single strings that
 * the caller formats.
 */
public interface TalkService {

    /**
     * 获取工作间列表。
     */
    @GET("services/json/talk/getWorkshopList")
    Call<ResponseBody> getWorkshopList();

    /**
     * 获取沟通内容。
     * @param talkId
     */
    @GET("services/json/talk/getTalkByTalkId/{talkId}")
    Call<ResponseBody> getTalkByTalkId(@Path("talkId") long talkId);

    /**
     * 获取与用户的沟通实体。
     */
    @GET("services/json/talk/getTalkByUserId/{userId}")
    Call<ResponseBody> getTalkByUser(@Path("userId") long userId);

    /**
     * 获取消息。
     * @param talkId
     */
    @GET("services/json/talk/getMsgListBefore/{talkId}/{date}/{row}")
    Call<ResponseBody> getMsgListBefore(@Path("talkId") long talkId, @Path(value="date", encoded=true) String date, @Path("row") int row);

    /**
     * 获取消息。
     * @param talkId
     */
    @GET("services/json/talk/getMsgListAfter/{talkId}/{date}")
    Call<ResponseBody> getMsgListAfter(@Path("talkId") long talkId, @Path(value="date", encoded=true) String date);

    /**
     * 获取已读未读信息。
     * @param talkId
     */
    @GET("services/json/talk/getReadTimeList/{talkId}")
    Call<ResponseBody> getReadTimeList(@Path("talkId") long talkId);

    /**
     * 获取参与人的名单。
     * @param talkId
     */
    @GET("services/json/talk/getTalkParticipantList/{talkId}")
    Call<ResponseBody> getTalkParticipantList(@Path("talkId") long talkId);

    /**
     * 发送消息
     * @param content 消息内容
     */
    @POST("services/json/talk/addTalkMsg")
    @FormUrlEncoded
    Call<ResponseBody> addTalkMsg(@Field("talkId") long talkId, @Field("content") String content);

    /**
     * 阅读已读
     */
    @GET("services/rest/talk/readingTalkMsg/{talkId}")
    Call<ResponseBody> reading(@Path("talkId") long talkId);


    /**
     * 添加文件。
     */
    @GET("services/rest/talk/addFile/{talkId}/{filename}/{length}")
    Call<ResponseBody> addFile(@Path("talkId") long talkId,  @Path(value="filename", encoded=true) String filename, @Path("length") long length);

    /**
     * 添加图片。
     */
    @GET("services/rest/talk/addImage/{talkId}/{filename}/{length}")
    Call<ResponseBody> addImage(@Path("talkId") long talkId,  @Path(value="filename", encoded=true) String filename, @Path("length") long length);

    /**
     * 添加引用文件。
     */
    @GET("services/rest/talk/addCiteFile2/{talkId}/{serverId}/{fileId}/{folderId}/{filename}")
    Call<ResponseBody> addCiteFile(@Path("talkId") long talkId, @Path("serverId") long serverId, @Path("fileId") long fileId,
                                   @Path("folderId") long folderId, @Path("filename") String filename);

    /**
     * 添加引用文件夹。
     */
    @GET("services/rest/talk/addCiteFolder2/{talkId}/{serverId}/{folderId}/{parentId}/{filename}")
    Call<ResponseBody> addCiteFolder(@Path("talkId") long talkId, @Path("serverId") long serverId, @Path("folderId") long folderId,
                                     @Path("parentId") long parentId, @Path("filename") String filename);

    /**
     * 添加工作间。
     */
    @GET("services/rest/talk/addWorkshop/{talkName}")
    Call<ResponseBody> addWorkshop(@Path(value="talkName", encoded = true) String talkName);

    /**
     * 设置工作间参与成员。
     */
    @POST("services/json/talk/setupWorkshop")
    @FormUrlEncoded
    Call<ResponseBody> setupWorkshop(@Field("talkId") long talkId,
                                     @Field("accountIdString") String accountIdString,
                                     @Field("groupIdString") String groupIdString,
                                     @Field("serverIdString") String serverIdString,
                                     @Field("fileIdString") String fileIdString,
                                     @Field("folderIdString") String folderIdString);

    /**
     * 修改工作间名称。
     */
    @GET("services/rest/talk/changeWorkshopName/{talkId}/{talkName}")
    Call<ResponseBody> changeWorkshopName(@Path("talkId") long talkId, @Path(value="talkName", encoded = true) String name);

    /**
     * 退出工作间。
     */
    @GET("services/rest/talk/quitWorkshop/{talkId}")
    Call<ResponseBody> quitWorkshop(@Path("talkId") long talkId);

    /**
     * 删除工作间。
     */
    @GET("services/rest/talk/delWorkshop/{talkId}")
    Call<ResponseBody> delWorkshop(@Path("talkId") long talkId);

    /**
     * 转发文件。
     */
    @GET("services/rest/talk/forwardTalkFile/{talkId}/{fileId}")
    Call<ResponseBody> forwardTalkFile(@Path("talkId") long talkId, @Path("fileId") long fileId);

    /**
     * 转储文件。
     */
    @GET("services2/talk/dumpTalkFile/{talkId}/{type}/{fileId}")
    Call<ResponseBody> dumpTalkFile(@Path("talkId") long targetId, @Path("type") int targetType, @Path("fileId") long fileId);

}
