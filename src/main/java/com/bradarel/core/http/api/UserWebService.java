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
 * 用户接口
 */
public interface UserWebService {

    /**
     * 修改密码
     *
     * @param body {"accCode":"","oldMd5Pwd":"填md5","newMd5Pwd":"填md5"}
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/user/modifyPwd")
    Call<ResponseBody> modifyPassword(@Body RequestBody body);

    /**
     * 修改个人信息
     *
     * @param body {"userName":"", 姓名
     *             "userNo":"", 工号
     *             "gender":1, 性别 1-男
     *             "telephone":"", 手机
     *             "mobilePhone":"", 手机
     *             "officePhone":"", 办公电话
     *             "officePhoneShunt":"", 分机号
     *             "postAddress":"", 地址
     *             "postCode":"", 邮编
     *             "faceId":"", base64头像
     *             "accountId":""}
     */
    @Headers({"Content-Type: application/json"})
    @POST("services2/user/modifyUserInfo")
    Call<ResponseBody> modifyUserInfo(@Body RequestBody body);

    /**
     * 新组织树信息接口，取得角色信息
     */
    @GET("services/json/organization/getRoleList")
    Call<ResponseBody> getRoleList();

    /**
     * 新版：查询角色成员
     */
    @POST("services2/roleManage/getTreeAccountByRoleId/{roleId}")
    Call<ResponseBody> getUserTreeByRole(@Path("roleId") long roleId);

    /**
     * 新组织树信息接口，取得组织树信息
     *
     * @param type 组织树类型.
     *             1：组织树；
     *             2：备选组织树。（如同事共享计划）
     */
    @Deprecated
    @GET("services/json/organization/getSubItemList/{parentType}/{parentId}")
    Call<ResponseBody> getUserTree(@Path("parentType") int type, @Path("parentId") int parentId);

    /**
     * 新组织树信息接口 ，搜索组织树数据
     *
     * @param type 组织树类型.
     *             1：组织树；
     *             2：备选组织树。（如同事共享计划）
     * @param body 搜索条件。类型限制如下：
     *             1：查询组节点；
     *             3：查询用户节点；
     *             13：查询组和用户节点。
     *             默认：13
     */
    @Deprecated
    @Headers({"Content-Type: application/json"})
    @POST("services2/organization/searchItem/{type}")
    Call<ResponseBody> searchUserTree(@Path("type") int type, @Body RequestBody body);

    /**
     * 获取个人云存储空间信息
     */
    @GET("services/json/user/getUseSpaceSizeInfo")
    Call<ResponseBody> getUseSpaceSizeInfo();

    /**
     * 历史接口
     * 获取服务器列表
     */
    @Deprecated
    @GET("services/json/organization/getServerList")
    Call<ResponseBody> getServerList();

    /**
     * 历史接口
     * 获取用户的详细信息
     */
    @GET("services/json/user/getUserDetail")
    Call<ResponseBody> getUserInfo();

    /**
     * 获取企业通用密码
     */
    @GET("services2/setting/connection/getUserAccessToken/{serverId}")
    Call<ResponseBody> getUserAccessToken(@Path("serverId") long serverId);

    /**
     * 设置用户选择的语言
     *
     * @param language 语言
     */
    @GET("services/json/user/setLanguage/{language}")
    Call<ResponseBody> language(@Path("language") String language);

    /**
     * 在线用户列表
     */
    @GET("services/json/organization/getOnlineList")
    Call<ResponseBody> getOnlineList();

    /**
     * 联系人接口：获取用户的联系人列表
     */
    @GET("services2/contact/group/getContactList")
    Call<ResponseBody> getContactList();

    /**
     * 联系人接口：获取联系人分组的所有用户
     *
     * @param contactId 联系人分组ID
     */
    @GET("services2/contact/group/getContactAccounts/{contactId}")
    Call<ResponseBody> getContactAccounts(@Path("contactId") long contactId);

    /**
     * 组织树管理-枚举组织树的子节点
     *
     * @param body 选填.
     *             子节点集合查询的排序字段名.
     *             如NAME(默认)、CODE、MEMO、SORT、ADDTIME、MODTIME、USERNAME等
     *             "orderBy":"NAME"
     *             选填	排序类型.ASC=升序（默认）DESC=降序
     *             "orderByType":"ASC"
     *             必填	起始页.
     *             "index":"1"
     *             必填 每页显示个数
     *             "size":"20"
     *             必填	查询全部子节点.
     *             当true时最后一个子节点为全部节点的IDM.
     *             当false时不返回全部节点
     *             "mergerTop":""false
     *             必填	查询包括删除的项，默认只查询正常的节点
     *             "deleted":"false"
     *             父节点ID
     *             "nodeId":"12345678900000"
     *             默认为6
     *             "org":"6"
     */
    @POST("services2/userTree/getSubItemList")
    Call<ResponseBody> getSubItemList(@Body RequestBody body);

    /**
     * 组织树-获取同事共享计划列表
     */
    @GET("services2/userTree/getColleagueRootItemList")
    Call<ResponseBody> getColleagueRootItemList();

    /**
     * 组织树管理-模糊搜索[supportSearch]类型的节点
     *
     * @param body 必填.
     *             0=全部1=组节点
     *             3=用户节点
     *             6=索引组
     *             10=收藏有权限组
     *             14=共享组
     *             17=索引共享组
     *             如1+3=查询节点和用户
     *             "nodeTypeFlag":1+3
     *             模糊搜索值
     *             "searchWord":"aa"
     *             必填	起始页
     *             "index":"1"
     *             必填	每页显示个数
     *             "size":"20"
     */
    @POST("services2/userTree/searchItem")
    Call<ResponseBody> searchItemList(@Body RequestBody body);

    /**
     * 获取用户的详细信息
     */
    @GET("services2/user/getUserInfo/{accountId}")
    Call<ResponseBody> getUserInfo(@Path("accountId") long accountId);

    /**
     * 获取组的详细信息
     */
    @GET("services2/user/getGroupInfo/{groupId}")
    Call<ResponseBody> getGroupInfo(@Path("groupId") long groupId);
}
