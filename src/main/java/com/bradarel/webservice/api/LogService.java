/*
 * Declares GET endpoints that read visit and operation logs and a file's version list, all as raw
 * ResponseBody calls. The list endpoints page by writing a start position and a row count straight
 * into the path.
 */
package com.bradarel.webservice.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface LogService {

    /**
     * The start position is a long here but an int in the other log lists; Retrofit writes either
     * one as its decimal string.
     */
    @GET("services/json/lv/getMyLastVisitFrom/{position}/{rows}")
    Call<ResponseBody> getMyLastVisitFrom(
            @Path("position") long index, @Path("rows") int rows);

    @GET("services/json/lv/getLogListAllInServerFrom/{serverId}/{operate}/{position}/{rows}")
    Call<ResponseBody> getLogListAllInServerFrom(
            @Path("serverId") long serverId, @Path("operate") int operate,
            @Path("position") int index, @Path("rows") int rows);

    @GET("services/json/lv/getFileLogListFrom/{fileId}/{operate}/{position}/{rows}")
    Call<ResponseBody> getFileLogListFrom(
            @Path("fileId") long fileId, @Path("operate") int operateType,
            @Path("position") int index, @Path("rows") int rows);

    @GET("services/json/lv/getFolderLogListFrom/{folderId}/{operate}/{position}/{rows}")
    Call<ResponseBody> getFolderLogListFrom(
            @Path("folderId") long folderId, @Path("operate") int operateType,
            @Path("position") int index, @Path("rows") int rows);

    @GET("services/json/lv/getFileVersionList/{fileId}")
    Call<ResponseBody> getFileVersionList(@Path("fileId") long fileId);
}
