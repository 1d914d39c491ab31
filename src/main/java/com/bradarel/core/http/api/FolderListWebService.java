/*
 * Declares Retrofit calls for browsing folders: favorite, followed and recently visited lists,
 * single item info, subfolder trees, child item lists and advanced search. Each call returns an
 * unparsed ResponseBody, so callers decode the JSON themselves. The list queries pass the display
 * language as a "lang" query parameter. The tree, child-list and search calls take a caller-built
 * JSON RequestBody.
 */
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
import retrofit2.http.Query;

public interface FolderListWebService {
    //获取收藏列表
    @GET("services2/folder/query/getFavoriteList")
    Call<ResponseBody> getFavoriteList(@Query("lang") String lang);

    //获取关注列表
    @GET("services2/folder/query/getInterestList")
    Call<ResponseBody> getInterestList(@Query("lang") String lang);

    //文件或文件夹信息
    @POST("services2/folder/query/getItemInfo/{itemIdStr}")
    Call<ResponseBody> getItem(@Path("itemIdStr") String id);

    //获取子文件夹树列表
    @Headers("Content-Type: application/json")
    @POST("services2/folder/query/getSubFolderTreeItemList")
    Call<ResponseBody> getModuleItemList(@Body RequestBody jsonBody);

    //获取最近访问列表
    @GET("services2/folder/query/getMyLastVisitList/{from}/{rows}")
    Call<ResponseBody> getMyLastVisitList(@Path("from") long start, @Path("rows") long count, @Query("lang") String lang);

    //高级搜索
    @Headers("Content-Type: application/json")
    @POST("services2/search/searchDoc2")
    Call<ResponseBody> getSearchItemList(@Body RequestBody jsonBody);

    //获取指定文件夹子项列表
    @Headers("Content-Type: application/json")
    @POST("services2/folder/query/getSubItemList")
    Call<ResponseBody> getSubItemList(@Body RequestBody requestBody);

    //删除高级搜索快照
    @FormUrlEncoded
    @POST("services2/search/clearScroll")
    Call<ResponseBody> removeScrollSnapShot(@Field("scrollId") String scrollId);
}
