/*
 * Declares the endpoints for user and organization data: storage usage, the organization tree and
 * its search, profile and password changes, user and group details, role, server and online-user
 * lists, and the interface language. Reads are GETs. The three writes post a caller-built
 * RequestBody under a fixed application/json Content-Type, which overrides the body's own media
 * type.
 */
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
 * getUserTree takes int type and id values, while getUserInfo and getGroupInfo take long ids.
 * searchUserTree puts its type in the path and the search criteria in the JSON body. The language
 * code is percent-encoded into its path segment.
 */
public interface UserService {
    /**
     * 获取用户已用空间和空间总限制值。
     * @return
     */
    @GET("services/json/user/getUseSpaceSizeInfo")
    Call<ResponseBody> getUseSpaceSizeInfo();

    /**
     * 获取组织内用户树。
     * @return
     */
    @GET("services/json/organization/getSubItemList/{parentType}/{parentId}")
    Call<ResponseBody> getUserTree(@Path("parentType") int type, @Path("parentId") int id);

    /**
     * 用户树搜索。
     * @param xmlString
     * @return
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/organization/searchItem/{type}")
    Call<ResponseBody> searchUserTree(@Path("type") int type, @Body RequestBody xmlString);

    /**
     * 修改用户信息。
     * @param xmlString
     * @return
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/user/modifyUserInfo")
    Call<ResponseBody> modifyUserInfo(@Body RequestBody xmlString);

    /**
     * 修改密码。
     * @param xmlString
     * @return
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/user/modifyPwd")
    Call<ResponseBody> modifyPassword(@Body RequestBody xmlString);

    /**
     * 获取用户信息。
     * @return
     */
    @GET("services2/user/getUserInfo/{accountId}")
    Call<ResponseBody> getUserInfo(@Path("accountId") long id);

    /**
     * 获得组信息。
     * @return
     */
    @GET("services2/user/getGroupInfo/{groupId}")
    Call<ResponseBody> getGroupInfo(@Path("groupId") long id);

    /**
     * 获得角色列表。
     * @return
     */
    @GET("services/json/organization/getRoleList")
    Call<ResponseBody> getRoleList();

    /**
     * 获得所有服务器信息列表。
     * @return
     */
    @GET("services/json/organization/getServerList")
    Call<ResponseBody> getServerList();

    /**
     * 获取在线用户列表。
     * @return
     */
    @GET("services/json/organization/getOnlineList")
    Call<ResponseBody> getOnlineList();

    /**
     * 设置语言: zh_CN-中文简体, zh_TW-中文繁体, en-英文, ko-韩语, ja-日语
     * @return
     */
    @GET("services/json/user/setLanguage/{language}")
    Call<ResponseBody> language(@Path("language") String code);
}
