/*
 * Static client wrappers that turn each server operation into a request through Accessor. Most
 * methods convert their numeric ids to decimal text and pass them, with one of the WebService
 * paths, to invokeGet, which appends each value as a percent-encoded path segment. setupWorkshop,
 * addTalkMsg and cleanDeviceDone instead build a name-to-value map for invokePost, and login
 * builds a map for a separate login call. Each method passes the caller's code and host through
 * unchanged and returns the String that Accessor gives back without parsing it.
 */
package com.bradarel.api;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementing WebService brings its nested holders Login, User, Log, Talk, Query and Operate into
 * scope, which is why the paths below need no WebService prefix. The class holds no fields, and
 * every method is static.
 */
public class WebServiceImpl implements WebService {

    // 拼接 host + path，每个参数以 "/" 追加到路径后
    static String invokeGet(Context context, String code, String host, String path, String... params) {
        // The URL is built by plain concatenation. A host that ends in a slash therefore gives two
        // slashes before the services prefix.
        String url = host + path;
        // With no extra arguments, varargs passes an empty array and the loop runs zero times. The
        // null check matters only when a caller passes an explicit null array, which yields the
        // bare path.
        if (params != null) {
            // For example, renameFile with id 42 and the name "a b/c" appends "/42" and then
            // "/a%20b%2Fc". Uri.encode escapes the space and the slash, so a slash inside a name
            // cannot add an extra segment.
            for (String param : params) {
                // Each value is percent-encoded as a single path segment, and the argument order
                // must match the server's path order. A null element becomes the text "null",
                // because that is how Java string concatenation treats it.
                url += ("/" + Uri.encode(param));
            }
        }
        // The Accessor is fetched again with the given Context on every request, and this helper
        // keeps no reference to it.
        Accessor accessor = Accessor.getInstance(context);
        // code goes to Accessor untouched, alongside the finished URL.
        return accessor.invokeGet(code, url);
    }

    /**
     * Unlike invokeGet, nothing is appended to the path, and every value travels in the map that
     * Accessor receives with the URL. A HashMap gives its entries no order and accepts null
     * values, so a null argument from a wrapper is stored in the map as it is.
     */
    static String invokePost(Context context, String code, String host, String path, Map<String, String> params) {
        String url = host + path;
        Accessor accessor = Accessor.getInstance(context);
        return accessor.invokePost(code, url, params);
    }

    // 登录
    public static String login(Context context, String code, String host, String userName, String password
            , String deviceName, String deviceSerialNumber, long serverId) {
        // serverId is the only numeric field and is turned into decimal text. The credentials and
        // device fields go into the map unchanged, so none of them appear in the URL.
        Map<String, String> params = new HashMap<>();
        params.put("serverId", String.valueOf(serverId));
        params.put("userName", userName);
        params.put("password", password);
        params.put("deviceName", deviceName);
        params.put("deviceSerialNumber", deviceSerialNumber);

        // This builds the same host-plus-path URL as invokePost but calls
        // Accessor.loginForAndroid. It is the only request here made through that method.
        String url = host + Login.LOGIN;
        Accessor accessor = Accessor.getInstance(context);
        return accessor.loginForAndroid(code, url, params);
    }

    // 检测客户端更新
    public static String checkVersion(Context context, String code, String host, String currentVersion) {
        // The version text forms one encoded segment, so a value such as "1.2 beta" is sent as
        // "/1.2%20beta" after the path.
        return invokeGet(context, code, host, Login.CHECKVERSION, currentVersion);
    }

    // 删除设备
    public static String cleanDeviceDone(Context context, String code, String host, String deviceSerialNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceSerialNumber", deviceSerialNumber);
        // The device serial goes in the posted map under the key deviceSerialNumber, not in the
        // path.
        return invokePost(context, code, host, Login.CLEANDEVICEDONE, params);
    }

    // 获取好友
    public static String getUserTreeItemList(Context context, String code, String host) {
        return invokeGet(context, code, host, User.GETUSERTREEITEMLIST);
    }

    // 获取成员列表（即将废弃）
    @Deprecated
    public static String getUserList(Context context, String code, String host) {
        // @Deprecated makes the compiler warn at each call site. The request is the same
        // argument-less GET as the other list calls.
        return invokeGet(context, code, host, User.GETUSERLIST);
    }

    // 获取在线列表
    public static String getOnlineList(Context context, String code, String host) {
        return invokeGet(context, code, host, User.GETONLINELIST);
    }

    // 设置语言
    public static String setLanguage(Context context, String code, String host, String language) {
        // The language value becomes a single encoded segment, and an empty string leaves the URL
        // ending in a slash.
        return invokeGet(context, code, host, User.SETLANGUAGE, language);
    }

    // 获取最近访问文档
    public static String getMyLastVisit(Context context, String code, String host) {
        return invokeGet(context, code, host, Log.GETMYLASTVISIT);
    }

    // 获取所有日志
    public static String getLogListAll(Context context, String code, int operateType, String host) {
        // Here operateType comes before host in the parameter list, unlike getLogListUser and the
        // others, so callers pass it as the third argument. Only that one value is appended.
        return invokeGet(context, code, host, Log.GETLOGLISTALL, String.valueOf(operateType));
    }

    // 获取用户日志
    public static String getLogListUser(Context context, String code, String host, long userId, int operateType) {
        // The segment order is user id, then operate type. userId 7 with operateType 2 gives a
        // path ending in "/getLogListUser/7/2".
        return invokeGet(context, code, host, Log.GETLOGLISTUSER, String.valueOf(userId), String.valueOf(operateType));
    }

    // 获取与自己相关日志
    public static String getLogListGroup(Context context, String code, String host, long groupId) {
        return invokeGet(context, code, host, Log.GETLOGLISTGROUP, String.valueOf(groupId));
    }

    // 获取团队内的所有日志
    public static String getLogListAllInServer(Context context, String code, String host, long serverId, int operateType) {
        return invokeGet(context, code, host, Log.GETLOGLISTALLINSERVER, String.valueOf(serverId), String.valueOf(operateType));
    }

    // 获取团队在线好友日志
    public static String getLogListOnlineInServer(Context context, String code, String host, long serverId, int operateType) {
        return invokeGet(context, code, host, Log.GETLOGLISTONLINEINSERVER, String.valueOf(serverId), String.valueOf(operateType));
    }

    // 获取文件日志
    public static String getFileLogListFrom(Context context, String code, String host, long fileId, int operateType, int position, int rows) {
        // There are four segments in a fixed order: file id, operate type, position and rows.
        // fileId 9, operateType 0, position 20 and rows 10 give a path ending in "/9/0/20/10".
        // Negative int values keep their minus sign in the text.
        return invokeGet(context, code, host, Log.GETFILELOGLISTFROM, String.valueOf(fileId), String.valueOf(operateType), String.valueOf(position), String.valueOf(rows));
    }

    // 获取文件夹日志
    public static String getFolderLogListFrom(Context context, String code, String host, long folderId, int operateType, int position, int rows) {
        // Same four-segment shape as getFileLogListFrom, with a folder id first.
        return invokeGet(context, code, host, Log.GETFOLDERLOGLISTFROM, String.valueOf(folderId), String.valueOf(operateType), String.valueOf(position), String.valueOf(rows));
    }

    // 新建工作组
    public static String addWorkshop(Context context, String code, String host, String talkName) {
        // An empty talkName still appends "/" with nothing after it, so the URL ends in a slash.
        return invokeGet(context, code, host, Talk.ADDWORKSHOP, talkName);
    }

    // 工作组设置
    public static String setupWorkshop(Context context, String code, String host, long talkId, String accountIdString
            , String groupIdString, String serverIdString, String fileIdString, String folderIdString) {
        // Each id list arrives as one prebuilt string and is posted as it is under its own key,
        // and only talkId is converted here. The keys are sent exactly as written, so renaming one
        // changes the field the server receives.
        Map<String, String> params = new HashMap<>();
        params.put("talkId", String.valueOf(talkId));
        params.put("accountIdString", accountIdString);
        params.put("groupIdString", groupIdString);
        params.put("serverIdString", serverIdString);
        params.put("fileIdString", fileIdString);
        params.put("folderIdString", folderIdString);
        return invokePost(context, code, host, Talk.SETUPWORKSHOP, params);
    }

    // 解散或退出
    public static String quitWorkshop(Context context, String code, String host, long talkId) {
        return invokeGet(context, code, host, Talk.QUITWORKSHOP, String.valueOf(talkId));
    }

    // 修改团队名称
    public static String changeWorkshopName(Context context, String code, String host, long talkId, String talkName) {
        // Talk id comes first, then the encoded new name.
        return invokeGet(context, code, host, Talk.CHANGEWORKSHOPNAME, String.valueOf(talkId), talkName);
    }

    // 移除工作组
    public static String delWorkshop(Context context, String code, String host, long talkId) {
        return invokeGet(context, code, host, Talk.DELWORKSHOP, String.valueOf(talkId));
    }

    // 获取工作组(与自己聊天)
    public static String getTalkByUserId(Context context, String code, String host, long userId) {
        return invokeGet(context, code, host, Talk.GETTALKBYUSERID, String.valueOf(userId));
    }

    // 获取工作组(根据ID)
    public static String getTalkByTalkId(Context context, String code, String host, long talkId) {
        return invokeGet(context, code, host, Talk.GETTALKBYTALKID, String.valueOf(talkId));
    }

    // 获取工作组(组内及自己)
    public static String getWorkshopList(Context context, String code, String host) {
        return invokeGet(context, code, host, Talk.GETWORKSHOPLIST);
    }

    // 获取PULL消息列表
    public static String getMsgListBefore(Context context, String code, String host, long talkId, String date, int row) {
        // date is a string formatted by the caller and sent as one segment, so any space or colon
        // in it becomes %20 or %3A. row follows as the third segment.
        return invokeGet(context, code, host, Talk.GETMSGLISTBEFORE, String.valueOf(talkId), date, String.valueOf(row));
    }

    // 获取PUSH消息列表
    public static String getMsgListAfter(Context context, String code, String host, long talkId, String date) {
        // Only two segments are sent, talk id and date, with no row count.
        return invokeGet(context, code, host, Talk.GETMSGLISTAFTER, String.valueOf(talkId), date);
    }

    // 添加消息
    public static String addTalkMsg(Context context, String code, String host, long talkId, String content) {
        // The message content goes in the posted map rather than the path, so slashes or long text
        // in it do not change the URL.
        Map<String, String> params = new HashMap<>();
        params.put("talkId", String.valueOf(talkId));
        params.put("content", content);
        return invokePost(context, code, host, Talk.ADDTALKMSG, params);
    }

    // 引用文件
    public static String addCiteFile(Context context, String code, String host, long talkId, long serverId, long fileId, long folderId, String fileName) {
        // Five segments are sent: the talk, server, file and folder ids, then the file name. Of
        // these, only the name can hold characters that need escaping.
        return invokeGet(context, code, host, Talk.ADDCITEFILE, String.valueOf(talkId), String.valueOf(serverId), String.valueOf(fileId), String.valueOf(folderId), fileName);
    }

    // 引用文件夹
    public static String addCiteFolder(Context context, String code, String host, long talkId, long serverId, long folderId, long parentId, String folderName) {
        // Same shape as addCiteFile, with the folder id before the parent id and the folder name
        // last.
        return invokeGet(context, code, host, Talk.ADDCITEFOLDER, String.valueOf(talkId), String.valueOf(serverId), String.valueOf(folderId), String.valueOf(parentId), folderName);
    }

    // 添加文件
    public static String addTalkFile(Context context, String code, String host, long talkId, String fileName, long fileSize) {
        // The name sits between the talk id and the size, and the long size is written in decimal,
        // so 1048576 becomes "/1048576".
        return invokeGet(context, code, host, Talk.ADDTALKFILE, String.valueOf(talkId), fileName, String.valueOf(fileSize));
    }

    // 添加预览文件
    public static String addTalkImage(Context context, String code, String host, long talkId, String fileName, long fileSize) {
        // Same segments as addTalkFile, but sent to the image endpoint.
        return invokeGet(context, code, host, Talk.ADDTALKIMAGE, String.valueOf(talkId), fileName, String.valueOf(fileSize));
    }

    // 获取文件分享列表
    public static String getFileShareList(Context context, String code, String host, long fileId) {
        return invokeGet(context, code, host, Query.GETFILESHARELIST, String.valueOf(fileId));
    }

    // 获取文件夹分享列表
    public static String getFolderShareList(Context context, String code, String host, long folderId) {
        return invokeGet(context, code, host, Query.GETFOLDERSHARELIST, String.valueOf(folderId));
    }

    // 获取收集箱用户文件夹列表
    public static String getShareUserFolderInfo(Context context, String code, String host, long shareUserId) {
        return invokeGet(context, code, host, Query.GETSHAREUSERFOLDERINFO, String.valueOf(shareUserId));
    }

    // 获取冲突列表
    @Deprecated
    public static String getConflictList(Context context, String code, String host) {
        return invokeGet(context, code, host, Query.GETCONFLICTLIST);
    }

    // 获取目录下的文件夹和文件
    public static String getSubItemList(Context context, String code, String host, long folderId) {
        // folderId is the only segment. The result is the raw listing text that Accessor returns.
        return invokeGet(context, code, host, Query.GETSUBITEMLIST, String.valueOf(folderId));
    }

    // 按列表查询分享
    @Deprecated
    public static String getShareList(Context context, String code, String host) {
        return invokeGet(context, code, host, Query.GETSHARELIST);
    }

    // 按列表查询收藏
    public static String getFavoriteList(Context context, String code, String host) {
        return invokeGet(context, code, host, Query.GETFAVORITELIST);
    }

    // 按列表查询关注
    @Deprecated
    public static String getInterestList(Context context, String code, String host) {
        return invokeGet(context, code, host, Query.GETINTERESTLIST);
    }

    // 按列表查询回收站
    public static String getRecycleList(Context context, String code, String host) {
        return invokeGet(context, code, host, Query.GETRECYCLELIST);
    }

    // 按文件夹ID查询
    public static String getFolderInfo(Context context, String code, String host, long folderId) {
        return invokeGet(context, code, host, Query.GETFOLDERINFO, String.valueOf(folderId));
    }

    // 按文件ID查询
    public static String getFileInfo(Context context, String code, String host, long fileId) {
        return invokeGet(context, code, host, Query.GETFILEINFO, String.valueOf(fileId));
    }

    // 获取版本列表
    public static String getFileVersionList(Context context, String code, String host, long fileId) {
        return invokeGet(context, code, host, Query.GETVERSIONLIST, String.valueOf(fileId));
    }

    // 获取上传列表
    @Deprecated
    public static String getUploadList(Context context, String code, String host) {
        return invokeGet(context, code, host, Query.GETUPLOADLIST);
    }

    // 按ID查询
    public static String getInfoList(Context context, String code, String host, String fileIdArray, String folderIdArray) {
        // The two id lists are passed as they stand, each as one encoded segment, so commas in
        // them become %2C. An empty fileIdArray with folderIdArray "5" gives a path ending in
        // "/getInfoList//5".
        return invokeGet(context, code, host, Query.GETINFOLIST, fileIdArray, folderIdArray);
    }

    // 解决冲突
    @Deprecated
    public static String solveConflict(Context context, String code, String host) {
        // Sent as a GET with no segments. The deprecation only makes the compiler warn callers.
        return invokeGet(context, code, host, Operate.SOLVECONFLICT);
    }

    // 清空回收站
    public static String cleanRecycle(Context context, String code, String host) {
        // Takes no ids, so the URL is just the host plus the fixed path.
        return invokeGet(context, code, host, Operate.CLEANRECYCLE);
    }

    // 复制文件
    public static String copyFile(Context context, String code, String host, long destId, long fileId) {
        // destId comes before fileId in both the signature and the URL. Swapping them still sends
        // a well-formed request, only with the roles reversed.
        return invokeGet(context, code, host, Operate.COPYFILE, String.valueOf(destId), String.valueOf(fileId));
    }

    // 移动文件
    public static String moveFile(Context context, String code, String host, long destId, long fileId) {
        return invokeGet(context, code, host, Operate.MOVEFILE, String.valueOf(destId), String.valueOf(fileId));
    }

    // 重命名文件
    public static String renameFile(Context context, String code, String host, long fileId, String newName) {
        return invokeGet(context, code, host, Operate.RENAMEFILE, String.valueOf(fileId), newName);
    }

    // 移动到回收站
    public static String deleteFile(Context context, String code, String host, long fileId) {
        // deleteFile, restoreFile and completeDeleteFile all send a single file id segment. Only
        // the endpoint path decides which of the three actions the request asks for.
        return invokeGet(context, code, host, Operate.DELETEFILE, String.valueOf(fileId));
    }

    // 从回收站中恢复
    public static String restoreFile(Context context, String code, String host, long fileId) {
        return invokeGet(context, code, host, Operate.RESTOREFILE, String.valueOf(fileId));
    }

    // 从回收站中彻底删除
    public static String completeDeleteFile(Context context, String code, String host, long fileId) {
        return invokeGet(context, code, host, Operate.COMPLETEDELETEFILE, String.valueOf(fileId));
    }

    // 复制文档、粘贴到引用目录
    public static String copyTalkFile(Context context, String code, String host, long destId, long fileId) {
        return invokeGet(context, code, host, Operate.COPYTALKFILE, String.valueOf(destId), String.valueOf(fileId));
    }

    // 准备上传一个文件
    public static String prepareFileUpload(Context context, String code, String host, long destId, String fileName, long fileSize) {
        // destId 3, name "r 1.txt" and size 500 give a path ending in "/3/r%201.txt/500".
        return invokeGet(context, code, host, Operate.PREPAREFILEUPLOAD, String.valueOf(destId), fileName, String.valueOf(fileSize));
    }

    // 创建文件夹
    public static String addFolder(Context context, String code, String host, long destId, String folderName) {
        // The folder name is encoded as one segment, so a slash in it becomes %2F instead of
        // nesting.
        return invokeGet(context, code, host, Operate.ADDFOLDER, String.valueOf(destId), folderName);
    }

    // 复制文件夹
    public static String copyFolder(Context context, String code, String host, long destId, long folderId) {
        // As with files, the destination id comes before the folder id.
        return invokeGet(context, code, host, Operate.COPYFOLDER, String.valueOf(destId), String.valueOf(folderId));
    }

    // 移动文件夹
    public static String moveFolder(Context context, String code, String host, long destId, long folderId) {
        return invokeGet(context, code, host, Operate.MOVEFOLDER, String.valueOf(destId), String.valueOf(folderId));
    }

    // 重命名文件夹
    public static String renameFolder(Context context, String code, String host, long folderId, String newName) {
        return invokeGet(context, code, host, Operate.RENAMEFOLDER, String.valueOf(folderId), newName);
    }

    // 移动到回收站
    public static String deleteFolder(Context context, String code, String host, long folderId) {
        return invokeGet(context, code, host, Operate.DELETEFOLDER, String.valueOf(folderId));
    }

    // 从回收站中恢复
    public static String restoreFolder(Context context, String code, String host, long folderId) {
        return invokeGet(context, code, host, Operate.RESTOREFOLDER, String.valueOf(folderId));
    }

    // 从回收站中彻底删除
    public static String completeDeleteFolder(Context context, String code, String host, long folderId) {
        return invokeGet(context, code, host, Operate.COMPLETEDELETEFOLDER, String.valueOf(folderId));
    }

    //  分享文件
    public static String setFileShare(Context context, String code, String host, long fileId, String userRights, String rights) {
        // userRights and rights are sent as two separate prebuilt strings. Separators inside them
        // are percent-encoded rather than splitting the segment.
        return invokeGet(context, code, host, Operate.SETFILESHARE, String.valueOf(fileId), userRights, rights);
    }

    // 分享文件夹
    public static String setFolderShare(Context context, String code, String host, long folderId, String userRights, String rights) {
        return invokeGet(context, code, host, Operate.SETFOLDERSHARE, String.valueOf(folderId), userRights, rights);
    }

    // 收藏文件
    public static String addFileFavorite(Context context, String code, String host, long fileId) {
        // Each of the favorite and interest calls below sends exactly one id segment to its own
        // endpoint.
        return invokeGet(context, code, host, Operate.ADDFILEFAVORITE, String.valueOf(fileId));
    }

    // 收藏文件夹
    public static String addFolderFavorite(Context context, String code, String host, long folderId) {
        return invokeGet(context, code, host, Operate.ADDFOLDERFAVORITE, String.valueOf(folderId));
    }

    // 取消收藏文件
    public static String delFileFavorite(Context context, String code, String host, long fileId) {
        return invokeGet(context, code, host, Operate.DELFILEFAVORITE, String.valueOf(fileId));
    }

    // 取消收藏文件夹
    public static String delFolderFavorite(Context context, String code, String host, long folderId) {
        return invokeGet(context, code, host, Operate.DELFOLDERFAVORITE, String.valueOf(folderId));
    }

    // 关注文件
    public static String addFileInterest(Context context, String code, String host, long fileId) {
        return invokeGet(context, code, host, Operate.ADDFILEINTEREST, String.valueOf(fileId));
    }

    // 关注文件夹
    public static String addFolderInterest(Context context, String code, String host, long folderId) {
        return invokeGet(context, code, host, Operate.ADDFOLDERINTEREST, String.valueOf(folderId));
    }

    // 取消关注文件
    public static String delFileInterest(Context context, String code, String host, long fileId) {
        return invokeGet(context, code, host, Operate.DELFILEINTEREST, String.valueOf(fileId));
    }

    // 取消关注文件夹
    public static String delFolderInterest(Context context, String code, String host, long folderId) {
        return invokeGet(context, code, host, Operate.DELFOLDERINTEREST, String.valueOf(folderId));
    }

    // 锁定文件
    public static String lockFile(Context context, String code, String host, long fileId, int clientType) {
        // clientType follows the file id as a second decimal segment, and unlockFile below uses
        // the same shape.
        return invokeGet(context, code, host, Operate.LOCKFILE, String.valueOf(fileId), String.valueOf(clientType));
    }

    // 解锁文件
    public static String unlockFile(Context context, String code, String host, long fileId, int clientType) {
        return invokeGet(context, code, host, Operate.UNLOCKFILE, String.valueOf(fileId), String.valueOf(clientType));
    }
}
