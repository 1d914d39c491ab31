/*
 * Declares preview endpoints: two streaming GETs that fetch image or thumbnail bytes from a
 * caller-supplied URL, a watermark list lookup, and two calls that ask the server for a preview
 * URL, either by file id alone or within a talk. The streamed bodies are not buffered in memory,
 * so the caller reads and closes them.
 */
package com.bradarel.webservice.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * The access token travels as a percent-encoded path segment rather than as a header.
 */
public interface PreviewService {
    /**
     * 图片。
     */
    @GET
    @Streaming
    Call<ResponseBody> image(@Url String url);

    /**
     * 缩略图。
     */
    @GET
    @Streaming
    Call<ResponseBody> thumbnail(@Url String url);

    /**
     * 获取水印列表
     *
     * @param serverId 服务器id
     * @param accessToken 接口权限token
     * @param watermarkId 水印id
     */
    @GET("watermark/getWatermarkListByUser/{serverId}/{accessToken}/{watermarkId}")
    Call<ResponseBody> getWatermarkListByUser(@Path("serverId") long serverId,
                                              @Path("accessToken") String accessToken,
                                              @Path("watermarkId") long watermarkId);

    /**
     * 获取预览URL
     * @param fileId
     * @return
     */
    @GET("services/json/preview/getYQPreviewURL/{fileId}")
    Call<ResponseBody> getPreviewURL(@Path("fileId") long fileId);

    /**
     * 获取预览URL
     * @param talkId
     * @param type
     * @param fileId
     * @return
     */
    @GET("services/json/preview/getYQPreviewURLByTalkId/{talkId}/{type}/{fileId}")
    Call<ResponseBody> getPreviewURL(@Path("talkId") long talkId, @Path("type") long type, @Path("fileId") long fileId);
}
