/*
 * Declares the Retrofit contract for the instant-messaging endpoints. Each method maps to one HTTP
 * request whose relative path is resolved against the Retrofit instance's base URL, and it returns
 * an unexecuted Call whose raw ResponseBody the caller parses. Authentication is passed on each
 * call, either as a single token header or as a header map the caller builds. Most paths sit under
 * im/, while the file transfer and JWT calls sit under services2/.
 */
package com.bradarel.core.http.api;

import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface IMWebService {
    /**
     * Every entry of headerMap is sent as a request header. This overload has no path parameter,
     * while the one below targets one user by placing userId in the path.
     */
    @GET("im/user/info")
    Call<ResponseBody> getUserInfo(@HeaderMap HashMap<String, String> headerMap);

    @GET("im/user/{userId}")
    Call<ResponseBody> getUserInfo(@HeaderMap HashMap<String, String> headerMap,
                                   @Path("userId") long userId);

    @GET("im/server/info")
    Call<ResponseBody> getServerConfig();

    @GET("im/user/online")
    Call<ResponseBody> getOnLineList(@HeaderMap HashMap<String, String> headerMap);

    @GET("im/user/online/info")
    Call<ResponseBody> getOnLineUserList(@HeaderMap HashMap<String, String> headerMap);

    @GET("im/contact")
    Call<ResponseBody> getContacts(@HeaderMap HashMap<String, String> headerMap);

    /**
     * Streaming keeps Retrofit from buffering the avatar bytes into memory, so the caller must
     * read and close the body or the connection stays held.
     */
    @GET("im/group/{id}/avatar")
    @Streaming
    Call<ResponseBody> getGroupAvatar(@Header("token") String token, @Path("id") long id);

    @POST("im/chat/{id}/top")
    Call<ResponseBody> markTop(@Header("token") String token, @Path("id") long id);

    @DELETE("im/chat/{id}/top")
    Call<ResponseBody> cancelTop(@Header("token") String token, @Path("id") long id);

    @GET("im/group")
    Call<ResponseBody> getGroupList(@Header("token") String token);

    @DELETE("im/chat/{id}")
    Call<ResponseBody> removeActive(@Header("token") String token, @Path("id") long id);

    @POST("im/group/{id}/mute")
    Call<ResponseBody> markGroupMute(@Header("token") String token, @Path("id") long id);

    @DELETE("im/group/{id}/mute")
    Call<ResponseBody> cancelGroupMute(@Header("token") String token, @Path("id") long id);

    @POST("im/user/{id}/mute")
    Call<ResponseBody> markUserMute(@Header("token") String token, @Path("id") long id);

    @DELETE("im/user/{id}/mute")
    Call<ResponseBody> cancelUserMute(@Header("token") String token, @Path("id") long id);

    /**
     * The message id here is a String, unlike the long ids of the chat and mute calls. Retrofit
     * URL-encodes it into the path, and a null id makes Retrofit throw when the request is built.
     */
    @DELETE("im/msg/{id}/recall")
    Call<ResponseBody> recall(@Header("token") String token, @Path("id") String id);

    @GET("im/msg/{id}/read")
    Call<ResponseBody> getReadList(@Header("token") String token, @Path("id") String id);

    /**
     * Paging values go in the query string: direction, size and the anchor message id. Retrofit
     * leaves a null String query out of the URL instead of sending it empty.
     */
    @GET("im/user/{userId}/msg")
    Call<ResponseBody> getUserMessages(@Header("token") String token,
                                       @Path("userId") long userId,
                                       @Query("direction") String direction,
                                       @Query("size") int size,
                                       @Query("id") String messageId);

    /**
     * The group id is passed twice, once in the path and once as the groupId query parameter, so
     * callers have to supply both values.
     */
    @GET("im/group/{pathGroupId}/msg")
    Call<ResponseBody> getGroupMessages(@Header("token") String token,
                                        @Path("pathGroupId") long pathGroupId,
                                        @Query("groupId") long queryGroupId,
                                        @Query("direction") String direction,
                                        @Query("size") int size,
                                        @Query("id") String messageId);

    /**
     * Same endpoint as getGroupMessages, but it sends type and size without a direction or an
     * anchor message id.
     */
    @GET("im/group/{pathGroupId}/msg")
    Call<ResponseBody> getGroupShareFileList(@Header("token") String token,
                                             @Path("pathGroupId") long pathGroupId,
                                             @Query("groupId") long queryGroupId,
                                             @Query("type") String type,
                                             @Query("size") int size);

    @GET("im/chat")
    Call<ResponseBody> getLatestList(@Header("token") String token);

    /**
     * No Content-Type is fixed here, so the RequestBody's own media type sets it, and the header
     * map is sent alongside it.
     */
    @POST("services2/im/putTalkFile")
    Call<ResponseBody> uploadFile(@HeaderMap HashMap<String, String> headerMap,
                                  @Body RequestBody body);

    /**
     * This call carries no token or header map, and its streamed body must be closed by the
     * caller.
     */
    @GET("services2/im/downloadTalkFile/{fileId}")
    @Streaming
    Call<ResponseBody> downloadFile(@Path("fileId") long fileId);

    @GET("im/user/{id}/chat")
    Call<ResponseBody> getGroupMemberStatus(@HeaderMap HashMap<String, String> headerMap,
                                            @Path("id") long id);

    @GET("im/user/{id}/avatar")
    @Streaming
    Call<ResponseBody> getUserAvatar(@Header("token") String token, @Path("id") long id);

    @GET("im/group/{id}/member")
    Call<ResponseBody> getGroupMembers(@HeaderMap HashMap<String, String> headerMap,
                                       @Path("id") long id);

    /**
     * Both type and id become path segments, e.g. type 1 and id 42 give im/orgs/1/42.
     */
    @GET("im/orgs/{type}/{id}")
    Call<ResponseBody> getOrganizationList(@HeaderMap HashMap<String, String> headerMap,
                                           @Path("type") int type, @Path("id") long id);

    /**
     * With encoded = true, Retrofit inserts name as given, so a name with spaces or non-ASCII
     * characters must already be percent-encoded by the caller.
     */
    @GET("im/search/orgs")
    Call<ResponseBody> searchOrganizationList(@HeaderMap HashMap<String, String> headerMap,
                                              @Query(value = "name", encoded = true) String name);

    /**
     * Retrofit writes one userId pair per array element, so name "a" with ids {3, 7} becomes
     * name=a&userId=3&userId=7.
     */
    @FormUrlEncoded
    @POST("im/group")
    Call<ResponseBody> addGroup(@Header("token") String token,
                                @Field("name") String name,
                                @Field("userId") long[] ids);

    @GET("services2/user/getUserJwt")
    Call<ResponseBody> getUserJwt();
}
