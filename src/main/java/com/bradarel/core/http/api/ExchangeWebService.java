package com.bradarel.core.http.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 电子交换.
 */
public interface ExchangeWebService {
    /**
     * 是否有启动电子交换的权限
     *
     * @return String typedef = services2/exchange/collaboration/getAllowApplyDocIds.
     */
    @GET("services2/exchange/collaboration/getAllowApplyDocIds")
    Call<ResponseBody> getAllowApplyDocIdList();

    /**
     * 校验接受方是否合法
     *
     * @param jsonBody 请求体
     *                 {
     *                 "sourceIds" : String,
     *                 "receivers" : String
     *                 }
     * @return String typedef = services2/exchange/collaboration/checkReceiverIsValid.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/exchange/collaboration/checkReceiverIsValid")
    Call<ResponseBody> checkReceiver(@Body RequestBody jsonBody);

    /**
     * 电子交换审核列表搜索
     *
     * @param jsonBody 请求体
     *                 {
     *                 "keyword" : <fill>,
     *                 "startTime" : <fill>,
     *                 "endTime" : <fill>,
     *                 "queryWay" : <fill>,
     *                 "from" : <fill>,
     *                 "rows" : <fill>
     *                 }
     *                 keyword=查询条件, startTime=开始时间, endTime=结束时间, queryWay=0=查询待审核 1=查询已审核 2=所有 from=开始条数, rows=查询条数
     * @return String typedef = services2/exchange/collaboration/searchAuditList.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/exchange/collaboration/searchAuditList")
    Call<ResponseBody> getExchangeAuditList(@Body RequestBody jsonBody);

    /**
     * 根据文件ID获取审核文件历史列表
     *
     * @param jsonBody 请求体
     *                 {
     *                 "applyDocumentId" : 23423
     *                 }
     *                 applyDocumentId=申请电子交换的文件Id
     * @return String typedef = services2/exchange/collaboration/preApplyExchangeFile.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/exchange/collaboration/preApplyExchangeFile")
    Call<ResponseBody> getAuditList(@Body RequestBody jsonBody);

    /**
     * 查询电子交换文件的节点树(发起方)
     *
     * @param jsonBody 请求体
     *                 {
     *                 "applyDocumentId" : 23432
     *                 }
     *                 applyDocumentId=申请电子交换的文档ID
     * @return String typedef = services2/exchange/collaboration/applyExchangeFile.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/exchange/collaboration/applyExchangeFile")
    Call<ResponseBody> applyExchangeFile(@Body RequestBody jsonBody);

    /**
     * 获取发起电子交换的详情
     *
     * @param applyId applyId
     * @return Call<ResponseBody>
     */
    @GET("services2/exchange/collaboration/getApplyExchangeFileDetail/{applyId}")
    Call<ResponseBody> getApplyExchangeDetail(@Path("applyId") long applyId);

    /**
     * 检查远程服务器节点和远程指定权限的文件夹ID
     *
     * @param applicationId applicationId
     * @param approveId     approveId
     * @return Call<ResponseBody>
     */
    @GET("services2/exchange/collaboration/getReceiverServerList/{fileId}/{folderId}")
    Call<ResponseBody> getReceiverServerList(@Path("fileId") long applicationId, @Path("folderId") long approveId);

    /**
     * 授权文档决议
     *
     * @param jsonBody 请求体
     *                 {
     *                 "applicationId" : 2342,
     *                 "isPass" : 2342,
     *                 "reason" : 2342
     *                 }
     *                 applicationId=申请电子交换的id
     *                 isPass=是否通过 1=是 0=否
     *                 reason=审核原因
     * @return String typedef = services2/exchange/collaboration/verifyApproveFile.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/exchange/collaboration/verifyApproveFile")
    Call<ResponseBody> verifyApproveFile(@Body RequestBody jsonBody);

    /**
     * 取消申请
     *
     * @param jsonBody 请求体
     *                 {
     *                 "applicationId" : 2342,
     *                 "reason" : 2342
     *                 }
     *                 applicationId=申请电子交换的id
     *                 reason=取消原因
     * @return String typedef = services2/exchange/collaboration/cancelApply.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/exchange/collaboration/cancelApply")
    Call<ResponseBody> cancelApply(@Body RequestBody jsonBody);

    /**
     * 获取发起电子交换的列表
     *
     * @param jsonBody 请求体
     *                 {
     *                 "keyword" : 2342,
     *                 "startTime" : 2342,
     *                 "endTime" : 2342,
     *                 "from" : 2342,
     *                 "rows" : 2342
     *                 }
     *                 keyword=关键字
     *                 startTime=开始时间戳(毫秒)
     *                 endTime=结束时间戳(毫秒)
     *                 from=数据的开始号码
     *                 rows=需要查询的条数
     * @return String typedef = services2/exchange/collaboration/searchApplyFile.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/exchange/collaboration/searchApplyFile")
    Call<ResponseBody> getExchangeLaunchList(@Body RequestBody jsonBody);

    /**
     * 获取接收电子交换的列表
     *
     * @param jsonBody 请求体
     *                 {
     *                 "keyword" : <fill>,
     *                 "startTime" : <fill>,
     *                 "endTime" : <fill>,
     *                 "from" : <fill>,
     *                 "rows" : <fill>
     *                 }
     *                 keyword=关键字
     *                 startTime=开始时间戳(毫秒)
     *                 endTime=结束时间戳(毫秒)
     *                 from=数据的开始号码
     *                 rows=需要查询的条数
     * @return String typedef = services2/exchange/collaboration/searchApproveFile.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/exchange/collaboration/searchApproveFile")
    Call<ResponseBody> getExchangeReceiveList(@Body RequestBody jsonBody);

    /**
     * 获取接收电子交换的详情
     *
     * @param approveId approveId
     * @return String typedef = services2/exchange/collaboration/getApproveFileDetail.
     */
    @GET("services2/exchange/collaboration/getApproveFileDetail/{approveId}")
    Call<ResponseBody> getReceiveExchangeDetail(@Path("approveId") long approveId);

    /**
     * 设置授权文档状态
     *
     * @param jsonBody 请求体
     *                 {
     *                 "approveId" : 2342,
     *                 "currentStatus" : 2342,
     *                 "nodeStatus" : 2342
     *                 }
     *                 approveId=申请电子交换的id
     *                 currentStatus=主状态 0=未挂载(挂载文档失败) 1=等待同步(代表已经挂载文档成功) 2=同步中 3=同步失败 4=已完成 5=申请人取消申请 6=审核拒绝
     *                 nodeStatus=子状态  0=未开始(代表未审核) 1=读写完成(代表同意审核) 2=重新开始(对应最新父电子交换Id的"重新发起"操作) 3=申请拒绝 4=申请人取消申请 5=新建子版本 6=修改子版本
     * @return String typedef = services2/exchange/collaboration/setApplyNodeStatus.
     */
    @Headers("Content-Type: application/json")
    @POST("services2/exchange/collaboration/setApplyNodeStatus")
    Call<ResponseBody> setApplyNodeStatus(@Body RequestBody jsonBody);
}
