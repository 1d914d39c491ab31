package com.bradarel.webservice.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Process (flow) endpoints. Several calls that change state still use GET, with every id carried
 * in the path. Paged lists take an index and a row count as two path segments.
 */
public interface ProcessService {
    /**
     * 添加文件到流程。
     * @param processId
     * @param fileId
     * @return
     */
    @GET("services/json/bpm/addProcessFile/{processId}/{fileId}")
    Call<ResponseBody> addProcessFile(@Path("processId") long processId, @Path("fileId") long fileId);

    /**
     * 以系统流程模板id创建流程。
     * @param templateId
     * @return
     */
    @GET("services/json/bpm/createProcessByTemplateId/{templateId}")
    Call<ResponseBody> createProcessByTemplateId(@Path("templateId") long templateId);

    /**
     * 删除发起人提醒内容。
     * @param processId
     * @return
     */
    @GET("services/json/bpm/delLauncherRemind/{processId}")
    Call<ResponseBody> delLauncherRemind(@Path("processId") long processId);

    /**
     * 删除流程中文件。
     * @param processId
     * @param fileId
     * @return
     */
    @GET("services/json/bpm/delProcessFile/{processId}/{fileId}")
    Call<ResponseBody> delProcessFile(@Path("processId") long processId, @Path("fileId") long fileId);

    /**
     * 删除流程。
     * @param processId
     * @return
     */
    @GET("services/json/bpm/delProcess/{processId}")
    Call<ResponseBody> deleteProcess(@Path("processId") long processId);

    /**
     * 获取所有已归档的流程列表。
     * @param index
     * @param rows
     * @return
     */
    @GET("services/json/bpm/getAllArchivedProcessList/{index}/{rows}")
    Call<ResponseBody> getAllArchivedProcessList(@Path("index") int index, @Path("rows") int rows);

    /**
     * 获取已经处理的流程列表。
     * @param index
     * @param rows
     * @return
     */
    @GET("services/json/bpm/getInvolvedAndHandledProcessList/{index}/{rows}")
    Call<ResponseBody> getInvolvedAndHandledProcessList(@Path("index") int index, @Path("rows") int rows);

    /**
     * 获取未处理的流程列表列表。
     * @param index
     * @param rows
     * @return
     */
    @GET("services/json/bpm/getNotHandleProcessList/{index}/{rows}")
    Call<ResponseBody> getNotHandleProcessList(@Path("index") int index, @Path("rows") int rows);

    /**
     * 获取流程详情。
     * @param processId
     * @return
     */
    @GET("services/json/bpm/getProcessDetail/{processId}")
    Call<ResponseBody> getProcessDetail(@Path("processId") long processId);

    /**
     * 获取流程模板列表。
     * @return
     */
    @Deprecated
    @GET("services/json/process/getProcessTemplateList")
    Call<ResponseBody> getProcessTemplateList();

    /**
     * 根据分类获取流程模板列表。
     * @return
     */
    @GET("services2/process/getTemplateListByCategory")
    Call<ResponseBody> getTemplateListByCategory();

    /**
     * 获取流程模板及关联文件。
     * @return
     */
    @Deprecated
    @GET("services/json/process/getProcessTemplateWithFileList")
    Call<ResponseBody> getProcessTemplateWithFileList();

    /**
     * 根据分类获取流程模板及关联文件。
     * @return
     */
    @GET("services2/process/getTemplateWithFileListByCategory")
    Call<ResponseBody> getTemplateWithFileListByCategory();

    /**
     * 获取运行中的流程列表。
     * @param index
     * @param rows
     * @return
     */
    @GET("services/json/bpm/getRunningProcessList/{index}/{rows}")
    Call<ResponseBody> getRunningProcessList(@Path("index") int index, @Path("rows") int rows);

    /**
     * 获取签名url。
     * @param fileId
     * @return
     */
    @GET("services2/sign/getSignUrl/{fileId}")
    Call<ResponseBody> getSignUrl(@Path("fileId") long fileId);

    /**
     * 以系统流程模板id和文件id发起流程。
     * @param templateId
     * @param fileId
     * @return
     */
    @GET("services/json/bpm/launchProcessByTemplateId/{templateId}/{fileId}")
    Call<ResponseBody> launchProcessByTemplateId(@Path("templateId") long templateId, @Path("fileId") long fileId);

    /**
     * 当前节点退回到其他节点。
     * @param nodeId
     * @param backNodeId
     * @param comment
     * @return
     */
    @POST("services/json/bpm/setNodeBack2")
    @FormUrlEncoded
    Call<ResponseBody> setNodeBack(@Field("nodeId") long nodeId, @Field("backNodeId") long backNodeId, @Field("comment") String comment);

    /**
     * 终止流程。
     * @param nodeId
     * @param comment
     * @return
     */
    @POST("services/json/bpm/setNodeFail")
    @FormUrlEncoded
    Call<ResponseBody> setNodeFail(@Field("nodeId") long nodeId, @Field("comment") String comment);

    /**
     * 设置节点通过。
     * @param nodeId
     * @param nextNodeId
     * @param nextNodePlayers
     * @param comment
     * @return
     */
    @POST("services/json/bpm/setNodePass3")
    @FormUrlEncoded
    Call<ResponseBody> setNodePass(@Field("nodeId") long nodeId,
                                   @Field("nextNodeId") long nextNodeId,
                                   @Field("nextNodePlayers") String nextNodePlayers,
                                   @Field("comment") String comment);

    /**
     * 流程命名。
     * @param processId
     * @param title
     * @return
     */
    @POST("services/json/bpm/setProcessTitle")
    @FormUrlEncoded
    Call<ResponseBody> setProcessTitle(@Field("processId") long processId, @Field("title") String title);

    /**
     * 开始流程。
     * @param processId
     * @param nextNodeId
     * @param nextNodePlayers
     * @param comment
     * @return
     */
    @POST("services/json/bpm/startProcess3")
    @FormUrlEncoded
    Call<ResponseBody> startProcess(@Field("processId") long processId,
                                    @Field("nextNodeId") long nextNodeId,
                                    @Field("nextNodePlayers") String nextNodePlayers,
                                    @Field("comment") String comment);
}
