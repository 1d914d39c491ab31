package com.bradarel.webservice.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * 编辑服务。
 */
public interface EditService {
    /**
     * 锁定文件。
     *
     * @param fileId 文件Id。
     * @param client 编辑类型 0:web端，1:桌面客户端
     */
    @GET("services/json/edit/lockFile/{fileId}/{client}")
    Call<ResponseBody> lockFile(@Path("fileId") long fileId,
                                @Path("client") int client);

    /**
     * 解锁文件。
     *
     * @param fileId 文件Id。
     * @param client 编辑类型 0:web端，1:桌面客户端
     */
    @GET("services/json/edit/unlockFile/{fileId}/{client}")
    Call<ResponseBody> unlockFile(@Path("fileId") long fileId,
                                  @Path("client") int client);

    /**
     * 获取多人编辑文件列表。
     */
    @GET("services/json/edit/getLockList")
    Call<ResponseBody> getLockList();


    /**
     * 发送解锁文件请求。
     *
     * @param fileId 文件Id。
     */
    @GET("services/json/edit/sendUnlockFileRequest/{fileId}")
    Call<ResponseBody> sendUnlockFileRequest(@Path("fileId") long fileId);

    /**
     * 拒绝文件解锁请求。
     *
     * @param requesterId 请求解锁的用户Id。
     * @param fileId      文件Id。
     */
    @GET("services/json/edit/rejectUnlockFileRequest/{requesterId}/{fileId}")
    Call<ResponseBody> rejectUnlockFileRequest(@Path("requesterId") int requesterId,
                                               @Path("fileId") long fileId);

}
