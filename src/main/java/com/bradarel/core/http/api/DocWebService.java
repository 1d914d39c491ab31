package com.bradarel.core.http.api;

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
 * 文件/文件夹相关操作.
 */
public interface DocWebService {
    /**
     * 获取文件夹信息
     *
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @GET("services/json/query/getFolderInfo2/{folderId}")
    Call<ResponseBody> getFolderInfo(@Path("folderId") long folderId);

    /**
     * 获取文件信息
     *
     * @param fileId fileId
     * @return Call<ResponseBody>
     */
    @GET("services/json/query/getFileInfo2/{fileId}")
    Call<ResponseBody> getFileInfo(@Path("fileId") long fileId);

    /**
     * 根据webid获取文件信息
     *
     * @param webId    webId
     * @param socketId socketId
     * @param fileId   fileId
     * @return Call<ResponseBody>
     */
    @GET("services/json/query/getFileInfoByTalkId/{talkId}/{type}/{fileId}")
    Call<ResponseBody> getFileInfoByTalkId(@Path("talkId") long webId, @Path("type") int socketId, @Path("fileId") long fileId);

    /**
     * 复制文件
     *
     * @param fileId   fileId
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/rest/operate/copyFile2/{parentId}/{fileId}")
    Call<ResponseBody> copyFile(@Path("parentId") long fileId, @Path("fileId") long folderId);

    /**
     * 复制文件夹
     *
     * @param folderId folderId
     * @param id       id
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/rest/operate/copyFolder2/{parentId}/{folderId}")
    Call<ResponseBody> copyFolder(@Path("parentId") long folderId, @Path("folderId") long id);

    /**
     * 通过文件路径创建文件
     *
     * @param id            id
     * @param path          path
     * @param security_level 文档密级
     * @param life          文档上下限 确定期限(有效日期) 0 为永久 1 为有效期
     * @param lifeRange     文档初始有效期设置
     * @return Call<ResponseBody>
     */
    @FormUrlEncoded
    @POST("services/json/operate/uploadFileIdentity2")
    Call<ResponseBody> uploadFileIdentity(@Field("folderId") long id, @Field("filePathString") String path, @Field("sha1String") String sha1String, @Field("secretLevel") int security_level, @Field("duration") int life, @Field("unit") int lifeRange);

    /**
     * 创建文件
     *
     * @param id            id
     * @param name          name
     * @param securityLevel 文档密级
     * @param life          文档上下限 确定期限(有效日期) 0 为永久 1 为有效期
     * @param lifeRange     文档初始有效期设置
     * @return Call<ResponseBody>
     */
    @FormUrlEncoded
    @POST("services/json/operate/createFile")
    Call<ResponseBody> createFile(@Field("folderId") long id, @Field("fileName") String name, @Field("secretLevel") int securityLevel, @Field("duration") int life, @Field("unit") int lifeRange);

    /**
     * 上传文件前的准备
     *
     * @param folderId folderId
     * @param fileName fileName
     * @param fileSize fileSize
     * @return Call<ResponseBody>
     */
    @FormUrlEncoded
    @POST("services/json/operate/prepareFileUpload")
    Call<ResponseBody> prepareFileUpload(@Field("folderId") long folderId, @Field("fileName") String fileName, @Field("fileSize") long fileSize);

    /**
     * 删除文件
     *
     * @param fileId fileId
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/rest/operate/deleteFile2/{fileId}")
    Call<ResponseBody> deleteFile(@Path("fileId") long fileId);

    /**
     * 删除文件夹
     *
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/rest/operate/deleteFolder2/{folderId}")
    Call<ResponseBody> deleteFolder(@Path("folderId") long folderId);

    /**
     * 移动文件
     *
     * @param fileId   fileId
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/rest/operate/moveFile2/{parentId}/{fileId}")
    Call<ResponseBody> moveFile(@Path("parentId") long fileId, @Path("fileId") long folderId);

    /**
     * 移动文件夹
     *
     * @param folderId folderId
     * @param id       id
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/rest/operate/moveFolder2/{parentId}/{folderId}")
    Call<ResponseBody> moveFolder(@Path("parentId") long folderId, @Path("folderId") long id);

    /**
     * 重命名文件夹
     *
     * @param folderId folderId
     * @param name     name
     * @return ResponseBody
     */
    @GET("services/rest/operate/renameFolder2/{folderId}/{filename}")
    Call<ResponseBody> renameFolder(@Path("folderId") long folderId, @Path(encoded = true, value = "filename") String name);

    /**
     * 重命名文件
     *
     * @param fileId   fileId
     * @param fileName fileName
     * @return Call<ResponseBody>
     */
    @GET("services/rest/operate/renameFile2/{fileId}/{filename}")
    Call<ResponseBody> renameFile(@Path("fileId") long fileId, @Path(encoded = true, value = "filename") String fileName);

    /**
     * 创建文件夹
     *
     * @param id       id
     * @param fileName name
     * @return Call<ResponseBody>
     */
    @GET("services/rest/operate/addFolder2/{folderId}/{filename}")
    Call<ResponseBody> createFolder(@Path("folderId") long id, @Path(encoded = true, value = "filename") String fileName);

    /**
     * 创建多层文件夹
     *
     * @param folderId       folderId
     * @param pathListString pathListString
     * @return Call<ResponseBody>
     */
    @FormUrlEncoded
    @POST("services/json/operate/createFolderByPathList")
    Call<ResponseBody> createFolderByPathList(@Field("parentId") long folderId, @Field("pathListString") String pathListString);

    /**
     * 收藏文件夹
     *
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @GET("services/rest/operate/addFolderFavorite2/{folderId}")
    Call<ResponseBody> addFolderFavorite(@Path("folderId") long folderId);

    /**
     * 取消收藏文件夹
     *
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @GET("services/rest/operate/delFolderFavorite2/{folderId}")
    Call<ResponseBody> cancelFolderFavorite(@Path("folderId") long folderId);

    /**
     * 关注文件夹
     *
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @GET("services/rest/operate/addFolderInterest2/{folderId}")
    Call<ResponseBody> addFolderInterest(@Path("folderId") long folderId);

    /**
     * 取消关注文件夹
     *
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @GET("services/rest/operate/delFolderInterest2/{folderId}")
    Call<ResponseBody> cancelFolderInterest(@Path("folderId") long folderId);

    /**
     * 收藏文件
     *
     * @param fileId fileId
     * @return Call<ResponseBody>
     */
    @GET("services/rest/operate/addFileFavorite2/{fileId}")
    Call<ResponseBody> addFileFavorite(@Path("fileId") long fileId);

    /**
     * 取消收藏文件
     *
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @GET("services/rest/operate/delFileFavorite2/{fileId}")
    Call<ResponseBody> cancelFileFavorite(@Path("fileId") long folderId);

    /**
     * 关注文件
     *
     * @param fileId fileId
     * @return Call<ResponseBody>
     */
    @GET("services/rest/operate/addFileInterest2/{fileId}")
    Call<ResponseBody> addFileInterest(@Path("fileId") long fileId);

    /**
     * 取消关注文件
     *
     * @param fileId fileId
     * @return Call<ResponseBody>
     */
    @GET("services/rest/operate/delFileInterest2/{fileId}")
    Call<ResponseBody> cancelFileInterest(@Path("fileId") long fileId);

    /**
     * 获取收藏列表
     *
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/json/query/getFavoriteList")
    Call<ResponseBody> getFavoriteList();

    /**
     * 获取关注列表
     *
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/json/query/getInterestList")
    Call<ResponseBody> getInterestList();

    /**
     * 获取联网看列表
     *
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/json/query/getShareUserList")
    Call<ResponseBody> getShareUserList();

    /**
     * 获取文件夹子项
     *
     * @param folderId folderId
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/json/query/getSubItemList3/{folderId}")
    Call<ResponseBody> getSubItemList(@Path("folderId") long folderId);

    /**
     * 获取文件夹子项(分页)
     *
     * @param folderId folderId
     * @param from     from
     * @param rows     rows
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/json/query/getSubItemList3From/{folderId}/{page}/{rows}")
    Call<ResponseBody> getSubItemList(@Path("folderId") long folderId, @Path("page") int from, @Path("rows") int rows);

    /**
     * 对象同伴子项列表
     *
     * @param fellowId fellowId
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/json/query/getFellowSubItemList/{fellowId}")
    Call<ResponseBody> getFellowSubItemList(@Path("fellowId") long fellowId);

    /**
     * 获取高级搜索列表
     *
     * @param requestBody RequestBody
     * @return Call<ResponseBody>
     */
    @Deprecated
    @Headers("Content-Type: application/json")
    @POST("services/json/query/getSearchListFromByFolderId")
    Call<ResponseBody> getSearchListFromByFolderId(@Body RequestBody requestBody);

    /**
     * 清除滚动查询记录
     *
     * @param scrollId scrollId
     * @return Call<ResponseBody>
     */
    @Deprecated
    @FormUrlEncoded
    @POST("services2/search/clearScroll")
    Call<ResponseBody> clearScrollDoc(@Field("scrollId") String scrollId);

    /**
     * 回收站操作
     *
     * @return Call<ResponseBody>
     */
    @Deprecated
    @GET("services/rest/query/getRecycleList2/{timeRange}/{keyword}/{from}/{rows}")
    Call<ResponseBody> getRecycleList(@Path("timeRange") int timeRange, @Path(encoded = true, value = "keyword") String keyword, @Path("from") int from, @Path("rows") int rows);

    /**
     * 快捷搜索
     *
     * @param requestBody RequestBody
     * @return Call<ResponseBody>
     */
    @Deprecated
    @Headers("Content-Type: application/json")
    @POST("services2/search/searchDoc")
    Call<ResponseBody> searchDoc(@Body RequestBody requestBody);

    /**
     * 重命名链接
     *
     * @param linkId   linkId
     * @param linkName linkName
     * @return String typedef = services/json/link/renameLink.
     */
    @FormUrlEncoded
    @POST("services/json/link/renameLink")
    Call<ResponseBody> renameLink(@Field("linkId") long linkId, @Field("linkName") String linkName);

    /**
     * 批量复制文件或文件夹到指定文件夹
     *
     * @param jsonBody 请求体
     *                 {
     *                 "sourceIdStr" : String,
     *                 "targetId" : int,
     *                 "copyPermission" : boolean,
     *                 "sourceType" : int
     *                 }
     *                 sourceType : int
     *                 1=文件夹 2=文件 3=文件夹, 可同时存在
     * @return String typedef = application/json.
     */
    @POST("services2/batchOperate/copy")
    Call<ResponseBody> batchCopy(@Body RequestBody jsonBody);

    /**
     * 批量创建链接
     *
     * @param jsonBody 请求体
     *                 {
     *                 "sourceIdStr" : String,
     *                 "targetId" : int,
     *                 "sourceType" : int
     *                 }
     * @return String typedef = application/json.
     */
    @POST("services2/batchOperate/createLink")
    Call<ResponseBody> batchCreateLink(@Body RequestBody jsonBody);

    /**
     * 批量删除文件或文件夹
     *
     * @param jsonBody 请求体
     *                 {
     *                 "sourceIdStr" : String,
     *                 "sourceType" : int
     *                 }
     * @return String typedef = application/json.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/batchOperate/delete")
    Call<ResponseBody> batchDelete(@Body RequestBody jsonBody);

    /**
     * 批量移动文件或文件夹到指定文件夹
     *
     * @param jsonBody 请求体
     *                 {
     *                 "sourceIdStr" : String,
     *                 "targetId" : int,
     *                 "sourceType" : int
     *                 }
     * @return String typedef = application/json.
     */
    @POST("services2/batchOperate/move")
    Call<ResponseBody> batchMove(@Body RequestBody jsonBody);

    /**
     * 保存用户列排序列
     *
     * @param jsonBody 请求体
     *                 {"orderColumn": [
     *                 "fileName",
     *                 "ext",
     *                 "lastModifyTime"
     *                 ]}
     * @return String typedef = application/json.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/folder/operate/saveUserOrderColumn")
    Call<ResponseBody> saveUserOrderColumn(@Body RequestBody jsonBody);
}
