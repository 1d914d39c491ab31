package com.bradarel.core.http.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 编辑.
 */
public interface EditWebService {
    /**
     * 编辑会话加锁
     *
     * @param fileId fileId
     * @param client client
     * @return ResponseBody
     */
    @GET("services/json/edit/lockFile/{fileId}/{client}")
    Call<ResponseBody> lockFile(@Path("fileId") long fileId, @Path("client") int client);

    /**
     * 编辑会话加锁
     *
     * @param fileId   fileId
     * @param client   client
     * @param socketId 客户端的webid=socketId
     * @return ResponseBody
     */
    @GET("services/json/edit/lockFile/{fileId}/{client}/{socketId}")
    Call<ResponseBody> lockFile(@Path("fileId") long fileId, @Path("client") int client, @Path("socketId") String socketId);

    /**
     * 编辑会话解锁
     *
     * @param fileId   fileId
     * @param clientId clientId
     * @return ResponseBody
     */
    @GET("services/json/edit/unlockFile/{fileId}/{client}")
    Call<ResponseBody> unlockFile(@Path("fileId") long fileId, @Path("client") int clientId);

    /**
     * 发送申请文件解锁请求
     *
     * @param fileId fileId
     * @return ResponseBody
     */
    @GET("services/json/edit/sendUnlockFileRequest/{fileId}")
    Call<ResponseBody> sendUnlockFileRequest(@Path("fileId") long fileId);

    /**
     * 拒绝申请文档解锁请求
     *
     * @param userId userId
     * @param fileId fileId
     * @return ResponseBody
     */
    @GET("services/json/edit/rejectUnlockFileRequest/{requesterId}/{fileId}")
    Call<ResponseBody> rejectUnlockFileRequest(@Path("requesterId") int userId, @Path("fileId") long fileId);


    /**
     * 获取当前文档编辑会话列表
     *
     * @return ResponseBody
     */
    @GET("services2/edit/getLockList")
    Call<ResponseBody> getLockList();

    /**
     * 编辑会话强制解锁
     *
     * @param fileId fileId
     * @return ResponseBody
     */
    @GET("services2/edit/forceUnlockFile/{fileId}")
    Call<ResponseBody> forceUnlockFile(@Path("fileId") long fileId);
}
