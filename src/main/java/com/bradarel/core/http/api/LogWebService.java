/*
 * Declares Retrofit GET calls that page through logs for a file, a folder or a whole server, plus
 * a user's recent visits and a file's version list. Every parameter is a path segment, so each
 * page is addressed in the URL itself by its position and row count.
 */
package com.bradarel.core.http.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface LogWebService {
    /**
     * operate, position and rows follow the id in that order, e.g. fileId 9, operate 0, position
     * 20 and rows 10 give getFileLogListFrom/9/0/20/10.
     */
    @GET("services/json/lv/getFileLogListFrom/{fileId}/{operate}/{position}/{rows}")
    Call<ResponseBody> getFileLogListFrom(@Path("fileId") long fileId,
                                          @Path("operate") int operate,
                                          @Path("position") int position,
                                          @Path("rows") int rows);

    @GET("services/json/lv/getFolderLogListFrom/{folderId}/{operate}/{position}/{rows}")
    Call<ResponseBody> getFolderLogListFrom(@Path("folderId") long folderId,
                                            @Path("operate") int operate,
                                            @Path("position") int position,
                                            @Path("rows") int rows);

    @GET("services/json/lv/getLogListAllInServerFrom/{serverId}/{operate}/{position}/{rows}")
    Call<ResponseBody> getLogListAllInServerFrom(@Path("serverId") long serverId,
                                                 @Path("operate") int operate,
                                                 @Path("position") int position,
                                                 @Path("rows") int rows);

    /**
     * The timestamp parameter fills the {position} segment, so this listing is anchored by a time
     * value rather than a row offset.
     */
    @GET("services/json/lv/getMyLastVisitFrom/{position}/{rows}")
    Call<ResponseBody> getMyLastVisitFrom(@Path("position") long timestamp, @Path("rows") int rows);

    @GET("services/json/lv/getFileVersionList/{fileId}")
    Call<ResponseBody> getFileVersionList(@Path("fileId") long fileId);
}
