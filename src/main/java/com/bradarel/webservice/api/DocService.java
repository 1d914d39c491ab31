package com.bradarel.webservice.api;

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
 * 文件服务。
 */
public interface DocService {
    /**
     * 获取用户有权限操作的所有群组列表(包含扩展信息)。
     *
     * @noinspection SpellCheckingInspection
     */
    @GET("services/json/query/getShareUserList")
    Call<ResponseBody> getShareUserList();

    /**
     * 分页获取用户历史搜索结果(包含扩展信息)。
     *
     * @noinspection SpellCheckingInspection
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/query/getSearchListFromByFolderId")
    Call<ResponseBody> getSearchListFromByFolderId(@Body RequestBody body);

    /**
     * 获取指定文件夹下所有子文件、文件夹(包含扩展信息)。
     */
    @GET("services/json/query/getSubItemList3/{folderId}")
    Call<ResponseBody> getSubItemList(@Path("folderId") long folderId);

    /**
     * 分页获取指定文件夹下的文件及文件夹。
     *
     * @param folderId 文件夹Id
     * @param page     查询的页码
     * @param rows     一页的文件数
     */
    @GET("services/json/query/getSubItemList3From/{folderId}/{page}/{rows}")
    Call<ResponseBody> getSubItemList(
            @Path("folderId") long folderId,
            @Path("page") int page,
            @Path("rows") int rows);

    /**
     * 获取设置为感兴趣的文件夹列表。
     *
     * @noinspection SpellCheckingInspection
     */
    @GET("services/json/query/getInterestList")
    Call<ResponseBody> getInterestList();

    /**
     * 获取设置为收藏的文件。
     */
    @GET("services/json/query/getFavoriteList")
    Call<ResponseBody> getFavoriteList();

    /**
     * 获取群组目录树。
     *
     * @param fellowId 群组文件夹Id。
     */
    @GET("services/json/query/getFellowSubItemList/{fellowId}")
    Call<ResponseBody> getFellowSubItemList(@Path("fellowId") long fellowId);

    /**
     * 获取文件信息(包含扩展信息)。
     *
     * @param fileId 文件Id。
     */
    @GET("services/json/query/getFileInfo2/{fileId}")
    Call<ResponseBody> getFileInfo(@Path("fileId") long fileId);

    /**
     * 获取文件信息(包含扩展信息)。
     *
     * @param talkId 会话编号，讨论组为grpTaskId，单聊为对方userId
     * @param type   0/1表示单聊/群聊
     * @param fileId 文件Id
     */
    @GET("services/json/query/getFileInfoByTalkId/{talkId}/{type}/{fileId}")
    Call<ResponseBody> getFileInfoByTalkId(@Path("talkId") long talkId,
                                           @Path("type") int type,
                                           @Path("fileId") long fileId);

    /**
     * 获取文件夹信息(包含扩展信息)。
     *
     * @param folderId 文件夹Id。
     */
    @GET("services/json/query/getFolderInfo2/{folderId}")
    Call<ResponseBody> getFolderInfo(@Path("folderId") long folderId);

    /**
     * 搜索文件。
     */
    @Headers("Content-Type: application/json")
    @POST("services2/search/searchDoc")
    Call<ResponseBody> searchDoc(@Body RequestBody bizBody);

    /**
     * 文件查询时的清除文件滚动缓存
     * <b>url</b> /services2/search/clearScroll
     *
     * @param scrollId 文件滚动ID
     */
    @FormUrlEncoded
    @POST("services2/search/clearScroll")
    Call<ResponseBody> clearScrollDoc(@Field("scrollId") String scrollId);

    /**
     * 文件夹下文件排序修改
     * <b>url</b> services2/folder/operate/saveUserOrderColumn
     */
    @Headers("Content-Type: application/json")
    @POST("services2/folder/operate/saveUserOrderColumn")
    Call<ResponseBody> saveUserOrderColumn(@Body RequestBody bizBody);

    /**
     * 添加文件夹到感兴趣列表。
     *
     * @param folderId 文件夹ID。
     * @noinspection SpellCheckingInspection
     */
    @GET("services/rest/operate/addFolderInterest2/{folderId}")
    Call<ResponseBody> addFolderInterest(@Path("folderId") long folderId);

    /**
     * 从感兴趣列表删除文件夹。
     *
     * @param folderId 文件夹ID。
     */
    @GET("services/rest/operate/delFolderInterest2/{folderId}")
    Call<ResponseBody> cancelFolderInterest(@Path("folderId") long folderId);

    /**
     * 添加文件到感兴趣列表。
     *
     * @param fileId 文件ID
     * @noinspection SpellCheckingInspection
     */
    @GET("services/rest/operate/addFileInterest2/{fileId}")
    Call<ResponseBody> addFileInterest(@Path("fileId") long fileId);

    /**
     * 从感兴趣列表删除文件。
     *
     * @param fileId 文件ID。
     */
    @GET("services/rest/operate/delFileInterest2/{fileId}")
    Call<ResponseBody> cancelFileInterest(@Path("fileId") long fileId);

    /**
     * 添加文件夹到收藏列表。
     *
     * @param folderId 文件夹ID
     */
    @GET("services/rest/operate/addFolderFavorite2/{folderId}")
    Call<ResponseBody> addFolderFavorite(@Path("folderId") long folderId);

    /**
     * 从收藏列表删除文件夹。
     */
    @GET("services/rest/operate/delFolderFavorite2/{folderId}")
    Call<ResponseBody> cancelFolderFavorite(@Path("folderId") long folderId);

    /**
     * 添加文件到收藏列表。
     *
     * @param fileId 文件ID
     */
    @GET("services/rest/operate/addFileFavorite2/{fileId}")
    Call<ResponseBody> addFileFavorite(@Path("fileId") long fileId);

    /**
     * 从收藏列表删除文件。
     *
     * @param fileId 文件ID
     */
    @GET("services/rest/operate/delFileFavorite2/{fileId}")
    Call<ResponseBody> cancelFileFavorite(@Path("fileId") long fileId);

    /**
     * 新建文件夹。
     *
     * @param parentId 父目录Id
     * @param filename 文件夹名。
     */
    @GET("services/rest/operate/addFolder2/{folderId}/{filename}")
    Call<ResponseBody> createFolder(@Path("folderId") long parentId,
                                    @Path(value = "filename", encoded = true) String filename);

    /**
     * 创建文件夹(按照路径文件夹层级)。
     *
     * @param parentId       父文件夹Id
     * @param pathListString 创建文件夹路径，文件格式 eg:[self.loc_Doc/四川省/德阳市/罗江县/]
     */
    @FormUrlEncoded
    @POST("services/json/operate/createFolderByPathList")
    Call<ResponseBody> createFolderByPathList(@Field("parentId") long parentId,
                                              @Field("pathListString") String pathListString);

    /**
     * 文件秒传-判断文件是否已存在docMaple中。
     */
    @FormUrlEncoded
    @POST("services/json/operate/uploadFileIdentity2")
    Call<ResponseBody> uploadFileIdentity(@Field("folderId") long folderId,
                                          @Field("filePathString") String filePathString,
                                          @Field("sha1String") String sha1String,
                                          @Field("secretLevel") int secretLevel,
                                          @Field("duration") int duration,
                                          @Field("unit") int unit);

    /**
     * 上传记事本文档。
     *
     * @param fileName   文件名
     * @param secretLevel   密级
     * @param duration 失效期
     * @param unit     单位：0:天，1:月，2:年
     */
    @FormUrlEncoded
    @POST("services/json/operate/createFile")
    Call<ResponseBody> createFile(@Field("folderId") long folderId,
                                  @Field("fileName") String fileName,
                                  @Field("secretLevel") int secretLevel,
                                  @Field("duration") int duration,
                                  @Field("unit") int unit);

    /**
     * 预上传文件。
     *
     * @param folderId 父目录Id
     * @param fileName 文件名
     * @param FileSize 文件大小
     */
    @FormUrlEncoded
    @POST("services/json/operate/prepareFileUpload")
    Call<ResponseBody> prepareFileUpload(@Field("folderId") long folderId,
                                         @Field("fileName") String fileName,
                                         @Field("fileSize") long FileSize);

    /**
     * 重命名文件夹。
     *
     * @noinspection SpellCheckingInspection
     */
    @GET("services/rest/operate/renameFolder2/{folderId}/{filename}")
    Call<ResponseBody> renameFolder(@Path("folderId") long folderId,
                                    @Path(value = "filename", encoded = true) String name);

    /**
     * 重命名文件。
     */
    @GET("services/rest/operate/renameFile2/{fileId}/{filename}")
    Call<ResponseBody> renameFile(@Path("fileId") long fileId,
                                  @Path(value = "filename", encoded = true) String name);

    /**
     * 移动文件夹。
     *
     * @param toFolderId   目的文件夹Id
     * @param fromFolderId 移动文件夹Id
     */
    @GET("services/rest/operate/moveFolder2/{parentId}/{folderId}")
    Call<ResponseBody> moveFolder(@Path("parentId") long toFolderId, @Path("folderId") long fromFolderId);

    /**
     * 复制文件夹。
     *
     * @param toFolderId   目的文件夹Id
     * @param fromFolderId 要复制的文件夹Id
     */
    @GET("services/rest/operate/copyFolder2/{parentId}/{folderId}")
    Call<ResponseBody> copyFolder(@Path("parentId") long toFolderId, @Path("folderId") long fromFolderId);

    /**
     * 删除文件夹。
     *
     * @param folderId 文件夹Id
     */
    @GET("services/rest/operate/deleteFolder2/{folderId}")
    Call<ResponseBody> deleteFolder(@Path("folderId") long folderId);

    /**
     * 移动文件。
     *
     * @param toFolderId 移动到的目的文件夹Id
     * @param fileId     要移动的文件Id
     */
    @GET("services/rest/operate/moveFile2/{parentId}/{fileId}")
    Call<ResponseBody> moveFile(@Path("parentId") long toFolderId, @Path("fileId") long fileId);

    /**
     * 复制文件。
     *
     * @param toFolderId 要复制到哪个目录
     * @param fileId     要复制的文件Id
     */
    @GET("services/rest/operate/copyFile2/{parentId}/{fileId}")
    Call<ResponseBody> copyFile(@Path("parentId") long toFolderId, @Path(value = "fileId") long fileId);

    /**
     * 删除文件。
     *
     * @param fileId 要删除的文件Id
     */
    @GET("services/rest/operate/deleteFile2/{fileId}")
    Call<ResponseBody> deleteFile(@Path("fileId") long fileId);

    /**
     * 获取回收站列表。
     *
     * @param timerange 时间范围 1 所有 2 今天 3 昨天 4 前天 5 近一周 6 近一月
     * @param keyword   查询的关键字
     * @param from      开始位置,从0开始
     * @param rows      表示每页几条数据
     */
    @Deprecated
    @GET("services/rest/query/getRecycleList2/{timeRange}/{keyword}/{from}/{rows}")
    Call<ResponseBody> getRecycleList(@Path("timeRange") int timerange,
                                      @Path(value = "keyword", encoded = true) String keyword,
                                      @Path("from") int from,
                                      @Path("rows") int rows);

    /**
     * 批量操作，删除。
     */
    @Headers("Content-Type: application/json")
    @POST("services2/batchOperate/delete")
    Call<ResponseBody> batchDelete(@Body RequestBody bizBody);

    /**
     * 批量操作（移动）
     *
     * @param requestm Content Type：application/x-www-form-urlencoded
     *                 legalId 用于校验数据的不可篡改。modeType 操作类型：1.移动 2.复制。
     *                 errorType 操作方式：1.遇到错误才停止。2.保留同名文件。3.覆盖同名文件。
     *                 ids 操作项 id（格式：fileId:parentId|folderId:parentId；）
     */
    @POST("services2/batchOperate/move")
    Call<ResponseBody> batchMove(@Body RequestBody requestm);

    /**
     * 批量操作（复制）。
     *
     * @param requestp legalId 用于校验数据的不可篡改。modeType 操作类型：1.移动 2.复制。
     *                 errorType 操作方式：1.遇到错误才停止。2.保留同名文件。3.覆盖同名文件。
     *                 ids 操作项 id（格式：fileId:parentId|folderId:parentId；）
     */
    @POST("services2/batchOperate/copy")
    Call<ResponseBody> batchCopy(@Body RequestBody requestp);
}
