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
 * 授权服务。
 */
public interface AuthorizationService {

    /**
     * 获取当前登录用户未处理的授权记录。
     */
    @GET("services/json/authorization/getNotHandleAuthorizationList")
    Call<ResponseBody> getNotHandleAuthorizationList();

    /**
     * 分页获取借阅历史记录（新）。
     *
     * @param status 0:待处理 1：被退回归还 2：撤销申请 2：已归还 3：已确认
     * @param from   从第几条数据开始,从0开始
     * @param rows   表示每页几条数据
     */
    @GET("services/json/authorization/getHandledAuthorizationList/{type}/{from}/{rows}")
    Call<ResponseBody> getHandledAuthorizationList(@Path("type") int status,
                                                   @Path("from") int from,
                                                   @Path("rows") int rows);

    /**
     * 分页获取我申请授权的历史记录。
     *
     * @param status 0:待处理 1:被退回 2:撤销 3:结束 4:归还 5:对方已确认
     * @param from   从第几条数据开始,从0开始
     * @param rows   表示每页几条数据
     */
    @GET("services/json/authorization/getApplyAuthorizationList/{type}/{from}/{rows}")
    Call<ResponseBody> getApplyAuthorizationList(@Path("type") int status,
                                                 @Path("from") int from,
                                                 @Path("rows") int rows);

    /**
     * 获取借阅文件中授权人列表。
     * [id] 是 0|fileId 1|folderId
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/authorization/getGrantUserList")
    Call<ResponseBody> grantUserList(@Body RequestBody body);

    /**
     * 申请授权。
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/authorization/applyAuthorization")
    Call<ResponseBody> applyAuthorization(@Body RequestBody body);

    /**
     * 同意授权申请。
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/authorization/approveAuthorization")
    Call<ResponseBody> approveAuthorization(@Body RequestBody body);

    /**
     * 退回申请。
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/authorization/rejectAuthorization")
    Call<ResponseBody> rejectAuthorization(@Body RequestBody body);

    /**
     * 获取授权申请中内容的详情。
     *
     * @param id [authorizationId]
     * @return [item_id：文件Id,item_name：文件名, owner_id：持有人Id,owner_name：持有人姓名,
     * parent_id： 父目录Id,path_list_string：文件路径, status：状态 0:待处理 1:被退回 2:撤销 3:结束 4:归还 5:对方已确认]
     */
    @GET("services/json/authorization/getAuthorizationInfo/{authorizationId}")
    Call<ResponseBody> getAuthorizationInfo(@Path("authorizationId") String id);

    /**
     * 删除授权申请文件。
     *
     * @param id [authorizationId]
     */
    @GET("services/json/authorization/deleteApplyAuthorization/{authorizationId}")
    Call<ResponseBody> deleteApplyAuthorization(@Path("authorizationId") String id);

    /**
     * 获取文件分享信息。
     *
     * @param id [fileId]
     */
    @GET("services/json/share2/getFileShareList/{fileId}")
    Call<ResponseBody> getFileShareList(@Path("fileId") long id);

    /**
     * 获取文件夹分享信息。
     *
     * @param id [folderId]
     */
    @GET("services/json/share2/getFolderShareList/{folderId}")
    Call<ResponseBody> getFolderShareList(@Path("folderId") long id);

    /**
     * 分享文件到群组。
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/share2/setFileShare")
    Call<ResponseBody> setFileShare(@Body RequestBody body);

    /**
     * 分享文件夹到群组。
     * [folderId, senderId, share_type, receiver_list[{user_id,can_read}]]
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/share2/setFolderShare")
    Call<ResponseBody> setFolderShare(@Body RequestBody body);
}
