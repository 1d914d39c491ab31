/*
 * Declares Retrofit calls for the process workflow: listing archived, involved, running and
 * unhandled processes, reading templates, editing a process and its files, and moving nodes
 * forward, back or to failure. List calls page through path segments. Node and start actions post
 * url-encoded forms whose player list and comment are plain strings.
 */
package com.bradarel.core.http.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ProcessWebService {
    /**
     * index and count fill {index} and {rows}, e.g. index 0 and count 20 give
     * services/json/bpm/getAllArchivedProcessList/0/20. The three list calls below use the same
     * layout.
     */
    @GET("services/json/bpm/getAllArchivedProcessList/{index}/{rows}")
    Call<ResponseBody> getAllArchivedProcessList(@Path("index") int index,
                                                 @Path("rows") int count);

    @GET("services/json/bpm/getInvolvedAndHandledProcessList/{index}/{rows}")
    Call<ResponseBody> getInvolvedAndHandledProcessList(@Path("index") int index,
                                                        @Path("rows") int count);

    @GET("services/json/bpm/getRunningProcessList/{index}/{rows}")
    Call<ResponseBody> getRunningProcessList(@Path("index") int index,
                                             @Path("rows") int count);

    @GET("services/json/bpm/getNotHandleProcessList/{index}/{rows}")
    Call<ResponseBody> getNotHandleProcessList(@Path("index") int index,
                                               @Path("rows") int count);

    @GET("services/json/process/getProcessTemplateList")
    @Deprecated
    Call<ResponseBody> getProcessTemplateList();

    @GET("services2/process/getTemplateListByCategory")
    Call<ResponseBody> getTemplateListByCategory();

    @Deprecated
    @GET("services/json/process/getProcessTemplateWithFileList")
    Call<ResponseBody> getProcessTemplateWithFileList();

    @GET("services2/process/getTemplateWithFileListByCategory")
    Call<ResponseBody> getTemplateWithFileListByCategory();

    @GET("services/json/bpm/getProcessDetail/{processId}")
    Call<ResponseBody> getProcessDetail(@Path("processId") long processId);

    /**
     * Adding and removing a process file both use GET, with both ids in the path.
     */
    @GET("services/json/bpm/addProcessFile/{processId}/{fileId}")
    Call<ResponseBody> addProcessFile(@Path("processId") long processId, @Path("fileId") long fileId);

    @GET("services/json/bpm/delProcessFile/{processId}/{fileId}")
    Call<ResponseBody> delProcessFile(@Path("processId") long processId, @Path("fileId") long fileId);

    /**
     * The title is sent as a form field, so Retrofit form-encodes it and the caller does not
     * escape it.
     */
    @FormUrlEncoded
    @POST("services/json/bpm/setProcessTitle")
    Call<ResponseBody> setProcessTitle(@Field("processId") long id, @Field("title") String title);

    @GET("services/json/bpm/delLauncherRemind/{processId}")
    Call<ResponseBody> delLauncherRemind(@Path("processId") long processId);

    @GET("services/json/bpm/delProcess/{processId}")
    Call<ResponseBody> deleteProcess(@Path("processId") long processId);

    /**
     * nextNodePlayers is one string field sent as given after form encoding. Retrofit omits a null
     * player string or a null comment from the form.
     */
    @FormUrlEncoded
    @POST("services/json/bpm/setNodePass3")
    Call<ResponseBody> setNodePass(@Field("nodeId") long nodeId,
                                   @Field("nextNodeId") long nextNodeId,
                                   @Field("nextNodePlayers") String nextNodePlayers,
                                   @Field("comment") String comment);

    /**
     * Posts to setNodeBack2 and names the target node as backNodeId, with no player list.
     */
    @FormUrlEncoded
    @POST("services/json/bpm/setNodeBack2")
    Call<ResponseBody> setNodeBack(@Field("nodeId") long nodeId,
                                   @Field("backNodeId") long backNodeId,
                                   @Field("comment") String comment);

    @FormUrlEncoded
    @POST("services/json/bpm/setNodeFail")
    Call<ResponseBody> setNodeFail(@Field("nodeId") long nodeId,
                                   @Field("comment") String comment);

    /**
     * Takes only a template id, while launchProcessByTemplateId below also binds a file id in the
     * path.
     */
    @GET("services/json/bpm/createProcessByTemplateId/{templateId}")
    Call<ResponseBody> createProcessByTemplateId(@Path("templateId") long templateId);

    @GET("services/json/bpm/launchProcessByTemplateId/{templateId}/{fileId}")
    Call<ResponseBody> launchProcessByTemplateId(@Path("templateId") long templateId,
                                                 @Path("fileId") long fileId);

    /**
     * The Java parameter nodeId is sent under the form name nextNodeId, the same field name
     * setNodePass uses.
     */
    @FormUrlEncoded
    @POST("services/json/bpm/startProcess3")
    Call<ResponseBody> startProcess(@Field("processId") long processId,
                                    @Field("nextNodeId") long nodeId,
                                    @Field("nextNodePlayers") String nextNodePlayers,
                                    @Field("comment") String comment);

    @GET("services2/sign/getSignUrl/{fileId}")
    Call<ResponseBody> getSignUrl(@Path("fileId") long fileId);
}
