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
 * 授权.
 */
public interface AuthorizationWebService {
    /**
     * 文件夹共享列表
     *
     * @param folderId 文件夹id
     * @return ResponseBody
     */
    @Deprecated
    @GET("services/json/share2/getFolderShareList/{folderId}")
    Call<ResponseBody> getFolderShareRightList(@Path("folderId") long folderId);

    /**
     * 文件共享列表
     *
     * @param fileId 文件ID
     * @return ResponseBody
     */
    @Deprecated
    @GET("services/json/share2/getFileShareList/{fileId}")
    Call<ResponseBody> getFileShareRightsList(@Path("fileId") long fileId);

    /**
     * 设置文件夹共享权限
     *
     * @param requestBody RequestBody
     * @return ResponseBody
     */
    @Deprecated
    @Headers("Content-Type: application/json")
    @POST("services/json/share2/setFolderShare")
    Call<ResponseBody> setFolderShareRight(@Body RequestBody requestBody);

    /**
     * 设置文件共享权限
     *
     * @param requestBody RequestBody
     * @return ResponseBody
     */
    @Deprecated
    @Headers("Content-Type: application/json")
    @POST("services/json/share2/setFileShare")
    Call<ResponseBody> setFileShareRight(@Body RequestBody requestBody);

    /**
     * (文件/文件夹)共享权限
     *
     * @param fileId       fileId
     * @param folderId     folderId
     * @return ResponseBody
     */
    @GET("services2/rights/share/getShareRightsInfo/{fileId}/{folderId}")
    Call<ResponseBody> getShareRightsList(@Path("fileId") long fileId, @Path("folderId") long folderId);

    /**
     * 设置（文件/文件夹）共享权限
     *
     * @return ResponseBody
     */
    @Headers("Content-Type: application/json")
    @POST("services2/rights/share/setShareRightsList")
    Call<ResponseBody> setShareRightsList(@Body RequestBody requestBody);

    /**
     * 删除共享权限（用户权限,角色权限,文件夹权限）
     *
     * @return ResponseBody
     */
    @Headers("Content-Type: application/json")
    @POST("services2/rights/authorization/deleteAuthorizationRights/{fileId}/{folderId}")
    Call<ResponseBody> deleteAuthorizationRights(@Path("fileId") long fileId, @Path("folderId") long folderId, @Body RequestBody requestBody);


    /**
     * 已授权文件列表
     *
     * @param requestBody RequestBody
     * @return ResponseBody
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/authorization/getGrantUserList")
    Call<ResponseBody> grantUserList(@Body RequestBody requestBody);

    /**
     * 申请授权
     *
     * @param requestBody RequestBody
     * @return ResponseBody
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/authorization/applyAuthorization")
    Call<ResponseBody> applyAuthorization(@Body RequestBody requestBody);

    /**
     * 批准授权
     *
     * @param requestBody RequestBody
     * @return ResponseBody
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/authorization/approveAuthorization")
    Call<ResponseBody> approveAuthorization(@Body RequestBody requestBody);

    /**
     * 拒绝授权
     *
     * @param requestBody RequestBody
     * @return ResponseBody
     */
    @Headers("Content-Type: application/json")
    @POST("services/json/authorization/rejectAuthorization")
    Call<ResponseBody> rejectAuthorization(@Body RequestBody requestBody);

    /**
     * 未处理授权文件列表
     *
     * @return ResponseBody
     */
    @GET("services/json/authorization/getNotHandleAuthorizationList")
    Call<ResponseBody> getNotHandleAuthorizationList();

    /**
     * 删除已申请授权
     *
     * @param authorizationId authorizationId
     * @return ResponseBody
     */
    @GET("services/json/authorization/deleteApplyAuthorization/{authorizationId}")
    Call<ResponseBody> deleteApplyAuthorization(@Path("authorizationId") String authorizationId);

    /**
     * 已处理授权文件列表
     *
     * @param type 0=我申请的授权文件 1=我审批的授权文件
     * @param page page
     * @param rows rows
     * @return ResponseBody
     */
    @GET("services/json/authorization/getHandledAuthorizationList/{type}/{from}/{rows}")
    Call<ResponseBody> getHandledAuthorizationList(@Path("type") int type, @Path("from") int page, @Path("rows") int rows);

    /**
     * 已申请授权文件列表
     *
     * @param type 0=待审批  1=已审批  2=不签处理 3=已合并 4=全部
     * @param page page
     * @param rows rows
     * @return ResponseBody
     */
    @GET("services/json/authorization/getApplyAuthorizationList/{type}/{from}/{rows}")
    Call<ResponseBody> getApplyAuthorizationList(@Path("type") int type, @Path("from") int page, @Path("rows") int rows);

    /**
     * 获取授权详情
     *
     * @param authorizationId authorizationId
     * @return ResponseBody
     */
    @GET("services/json/authorization/getAuthorizationInfo/{authorizationId}")
    Call<ResponseBody> getAuthorizationInfo(@Path("authorizationId") String authorizationId);

    /**
     * 查看共享限制（允许、禁止、受限共享）（通过fileId-folderId获取）
     *
     * @param fileId   fileId
     * @param folderId folderId
     * @return ResponseBody
     */
    @GET("services2/share/restriction/getShareRestriction/{fileId}/{folderId}")
    Call<ResponseBody> getShareRestriction(@Path("fileId") long fileId, @Path("folderId") long folderId);
}
