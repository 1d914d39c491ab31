/*
 * Declares Retrofit calls that fetch preview, thumbnail and conversion information for stored
 * files and chat attachments. Several endpoints come in both a query-parameter form and a
 * path-parameter form under overloaded names. The @Url methods request a full address supplied by
 * the caller, which is either absolute or relative to the base URL.
 */
package com.bradarel.core.http.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface PreviewWebService {
    @GET("services/json/preview/getYQPreviewURI")
    Call<ResponseBody> getPreviewURI(@Query("fileId") long fileId);

    /**
     * The getPreviewURI overloads differ by arity: fileId alone, or talkId, type and fileId, all
     * sent as query parameters.
     */
    @GET("services/json/preview/getYQPreviewURIByTalkId")
    Call<ResponseBody> getPreviewURI(@Query("talkId") long talkId,
                                     @Query("type") long type,
                                     @Query("fileId") long fileId);

    @GET("services/json/preview/getYQPreviewURL2/{fileId}")
    Call<ResponseBody> getPreviewURL(@Path("fileId") long fileId);

    /**
     * Path form of the talk-based preview, with talkId, type and fileId as consecutive segments in
     * that order.
     */
    @GET("services/json/preview/getYQPreviewURLByTalkId/{talkId}/{type}/{fileId}")
    Call<ResponseBody> getPreviewURL(@Path("talkId") long talkId,
                                     @Path("type") long type,
                                     @Path("fileId") long fileId);

    @GET("services2/preview2/getPreviewDocURI")
    Call<ResponseBody> getPreviewDocURI(@Query("fileId") long fileId);

    @GET("services2/preview2/getTalkPreviewDocURI")
    Call<ResponseBody> getTalkPreviewDocURI(@Query("talkFileId") long talkFileId);

    /**
     * The access token travels in the path, so it is URL-encoded into a segment and appears in the
     * request URL.
     */
    @GET("watermark/getWatermarkListByUser/{serverId}/{accessToken}/{watermarkId}")
    @Deprecated
    Call<ResponseBody> getWatermarkListByUser(@Path("serverId") long id,
                                              @Path("accessToken") String accessToken,
                                              @Path("watermarkId") long watermarkId);

    @Headers("Content-Type: application/json")
    @POST("services2/preview2/getBatchThumbImageURIList")
    Call<ResponseBody> getBatchThumbImageURIList(@Body RequestBody body);

    @Headers("Content-Type: application/json")
    @POST("services2/preview2/getPreviewBatchImageURIList")
    Call<ResponseBody> getPreviewBatchImageURIList(@Body RequestBody body);

    @GET
    @Streaming
    Call<ResponseBody> thumbnail(@Url String url);

    @GET
    Call<ResponseBody> getConvertStatus(@Url String url);

    /**
     * Combines an address supplied by the caller with a JSON body whose Content-Type is forced to
     * application/json.
     */
    @Headers("Content-Type: application/json")
    @POST
    Call<ResponseBody> getConvertStatusList(@Url String url, @Body RequestBody body);

    @GET
    @Streaming
    Call<ResponseBody> downloadImage(@Url String url);
}
