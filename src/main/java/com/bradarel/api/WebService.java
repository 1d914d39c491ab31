/*
 * Collects the relative REST endpoint paths the client calls, grouped into nested holder classes
 * by server area: login, user, log, talk, query and operate. Each path is a compile-time constant
 * made by appending a fixed suffix to CONTEXT, so a full request URL exists only once a caller
 * puts a host in front. The interface declares no methods. WebServiceImpl implements it, which
 * puts these nested holders in scope there by their simple names, and its helpers join host, one
 * of these paths and any slash-separated arguments.
 */
package com.bradarel.api;

public interface WebService {

    /**
     * Common prefix of every endpoint below. An interface field is implicitly public, static and
     * final. Each path joins two constant strings, so the compiler folds it into one literal, and
     * code that reads a path gets that literal copied in. Changing the prefix or a suffix
     * therefore needs the callers recompiled, not just this file.
     */
    String CONTEXT = "/services/rest";

    /**
     * Nested classes in an interface are implicitly public and static, so these holders are
     * reached as WebService.Login.LOGIN, or as Login.LOGIN inside an implementing class.
     * WebServiceImpl posts LOGIN and CLEANDEVICEDONE with a parameter map, while CHECKVERSION gets
     * the current version appended as a path segment.
     */
    final class Login {
        public static final String LOGIN =
                CONTEXT + "/login/loginForAndroid2";        // android登录
        public static final String CLEANDEVICEDONE =
                CONTEXT + "/login/cleanDeviceDone";         // 删除设备
        public static final String CHECKVERSION =
                CONTEXT + "/login/checkAndroidUpdate";      // 检测客户端更新
    }

    /**
     * GETUSERLIST backs a method marked deprecated in WebServiceImpl. SETLANGUAGE is sent as a GET
     * whose language value becomes the last path segment.
     */
    final class User {
        public static final String GETUSERTREEITEMLIST =
                CONTEXT + "/user/getUserTreeItemList";      // 获取好友
        public static final String GETUSERLIST =
                CONTEXT + "/user/getUserList";              // 获取成员列表（即将废弃）
        public static final String GETONLINELIST =
                CONTEXT + "/user/getOnlineList";            // 获取在线列表
        public static final String SETLANGUAGE =
                CONTEXT + "/user/setLanguage";              // 设置语言
    }

    /**
     * Because this holder is named Log, it shadows any other type called Log inside WebService and
     * its implementers, so a logging class of that name must be written with its full name there.
     * The two paths ending in LOGLISTFROM take id, operate type, position and row count as four
     * segments, in that order.
     */
    final class Log {
        public static final String GETMYLASTVISIT =
                CONTEXT + "/log/getMyLastVisit";            // 获取最近访问文档
        public static final String GETLOGLISTALL =
                CONTEXT + "/log/getLogListAll";             // 获取所有日志
        public static final String GETLOGLISTUSER =
                CONTEXT + "/log/getLogListUser";            // 根据用户ID查询日志
        public static final String GETLOGLISTGROUP =
                CONTEXT + "/log/getLogListGroup";           // 获取与自己相关的日志
        public static final String GETLOGLISTALLINSERVER =
                CONTEXT + "/log/getLogListAllInServer";     // 获取团队内的所有日志
        public static final String GETLOGLISTONLINEINSERVER =
                CONTEXT + "/log/getLogListOnlineInServer";  // 获取团队内我在线好友的日志
        public static final String GETFILELOGLISTFROM =
                CONTEXT + "/log/getFileLogListFrom";        // 获取文件日志
        public static final String GETFOLDERLOGLISTFROM =
                CONTEXT + "/log/getFolderLogListFrom";      // 获取文件夹日志
    }

    /**
     * Talk paths cover workshops and their messages. SETUPWORKSHOP and ADDTALKMSG are posted with
     * a parameter map. Every other path here is a GET with its arguments appended as segments, so
     * names, dates and file names travel inside the URL.
     */
    final class Talk {
        public static final String ADDWORKSHOP =
                CONTEXT + "/talk/addWorkshop";              // 新建工作组
        public static final String SETUPWORKSHOP =
                CONTEXT + "/talk/setupWorkshop";            // 工作组设置
        public static final String QUITWORKSHOP =
                CONTEXT + "/talk/quitWorkshop";             // 解散或退出
        public static final String CHANGEWORKSHOPNAME =
                CONTEXT + "/talk/changeWorkshopName";       // 修改团队名称
        public static final String DELWORKSHOP =
                CONTEXT + "/talk/delWorkshop";              // 移除工作组
        public static final String GETTALKBYUSERID =
                CONTEXT + "/talk/getTalkByUserId";          // 获取工作组(与自己聊天)
        public static final String GETTALKBYTALKID =
                CONTEXT + "/talk/getTalkByTalkId";          // 获取工作组(根据ID)
        public static final String GETWORKSHOPLIST =
                CONTEXT + "/talk/getWorkshopList";          // 获取工作组(组内及自己)
        /**
         * GETMSGLISTBEFORE takes talk id, a date string and a row count. GETMSGLISTAFTER takes
         * only talk id and date.
         */
        public static final String GETMSGLISTBEFORE =
                CONTEXT + "/talk/getMsgListBefore";         // 获取PULL消息列表
        public static final String GETMSGLISTAFTER =
                CONTEXT + "/talk/getMsgListAfter";          // 获取PUSH消息列表
        public static final String ADDTALKMSG =
                CONTEXT + "/talk/addTalkMsg";               // 添加消息
        public static final String ADDCITEFILE =
                CONTEXT + "/talk/addCiteFile2";             // 引用文件
        public static final String ADDCITEFOLDER =
                CONTEXT + "/talk/addCiteFolder2";           // 引用文件夹
        public static final String ADDTALKFILE =
                CONTEXT + "/talk/addFile";                  // 添加文件
        public static final String ADDTALKIMAGE =
                CONTEXT + "/talk/addImage";                 // 添加预览图
    }

    /**
     * WebServiceImpl reads every query path by GET. GETCONFLICTLIST, GETSHARELIST, GETINTERESTLIST
     * and GETUPLOADLIST back methods marked deprecated there, and they take no arguments.
     * GETINFOLIST takes two string segments: a file id list, then a folder id list.
     */
    final class Query {
        public static final String GETSHAREUSERFOLDERINFO =
                CONTEXT + "/query/getShareUserFolderInfo";  // 获取收集箱用户文件夹列表
        public static final String GETFILESHARELIST =
                CONTEXT + "/query/getFileShareList2";       // 获取文件分享列表
        public static final String GETCONFLICTLIST =
                CONTEXT + "/query/getConflictList";         // 获取冲突列表
        public static final String GETSUBITEMLIST =
                CONTEXT + "/query/getSubItemList";          // 获取目录下的文件夹和文件
        public static final String GETVERSIONLIST =
                CONTEXT + "/query/getFileVersionList";      // 获取版本列表
        public static final String GETUPLOADLIST =
                CONTEXT + "/query/getUploadList";           // 获取上传列表
        public static final String GETSHARELIST =
                CONTEXT + "/query/getShareList";            // 按列表查询分享
        public static final String GETFAVORITELIST =
                CONTEXT + "/query/getFavoriteList";         // 按列表查询收藏
        public static final String GETRECYCLELIST =
                CONTEXT + "/query/getRecycleList";          // 按列表查询回收站
        public static final String GETINTERESTLIST =
                CONTEXT + "/query/getInterestList";         // 按列表查询关注
        public static final String GETFILEINFO =
                CONTEXT + "/query/getFileInfo2";            // 按文件ID查询
        public static final String GETFOLDERSHARELIST =
                CONTEXT + "/query/getFolderShareList2";     // 获取文件夹分享列表
        public static final String GETFOLDERINFO =
                CONTEXT + "/query/getFolderInfo2";          // 按文件夹ID查询
        public static final String GETINFOLIST =
                CONTEXT + "/query/getInfoList";             // 按ID查询
    }

    /**
     * Operate paths change server state, yet WebServiceImpl issues them as GET requests with ids
     * and names in the path. Copy and move paths take the destination id first and the item id
     * second. Rename paths take the id first and the new name second. Lock and unlock add a client
     * type after the file id.
     */
    final class Operate {
        public static final String SOLVECONFLICT =
                CONTEXT + "/operate/solveConflict2";        // 解决冲突
        /**
         * Segments are destination id, file name and file size, in that order. ADDTALKFILE has the
         * same shape, with a talk id first.
         */
        public static final String PREPAREFILEUPLOAD =
                CONTEXT + "/operate/prepareFileUpload";     // 准备上传一个文件
        public static final String ADDFOLDER =
                CONTEXT + "/operate/addFolder2";            // 创建文件夹
        public static final String COPYFOLDER =
                CONTEXT + "/operate/copyFolder2";           // 复制文件夹
        public static final String MOVEFOLDER =
                CONTEXT + "/operate/moveFolder2";           // 移动文件夹
        public static final String RENAMEFOLDER =
                CONTEXT + "/operate/renameFolder2";         // 重命名文件夹
        public static final String DELETEFOLDER =
                CONTEXT + "/operate/deleteFolder2";         // 删除到回收站
        public static final String RESTOREFOLDER =
                CONTEXT + "/operate/restoreFolder2";        // 从回收站中回复
        public static final String COMPLETEDELETEFOLDER =
                CONTEXT + "/operate/completeDeleteFolder2"; // 从回收站中彻底删除
        public static final String COPYFILE =
                CONTEXT + "/operate/copyFile2";             // 复制文件
        public static final String MOVEFILE =
                CONTEXT + "/operate/moveFile2";             // 移动文件
        public static final String RENAMEFILE =
                CONTEXT + "/operate/renameFile2";           // 重命名文件
        public static final String DELETEFILE =
                CONTEXT + "/operate/deleteFile2";           // 删除到回收站
        public static final String RESTOREFILE =
                CONTEXT + "/operate/restoreFile2";          // 回复文件
        public static final String COMPLETEDELETEFILE =
                CONTEXT + "/operate/completeDeleteFile2";   // 永久删除
        public static final String COPYTALKFILE =
                CONTEXT + "/operate/copyTalkFile";          // 复制文档、粘贴到引用目录
        public static final String SETFILESHARE =
                CONTEXT + "/operate/setFileShare2";         // 分享文件
        public static final String SETFOLDERSHARE =
                CONTEXT + "/operate/setFolderShare2";       // 分享文件夹
        public static final String ADDFILEFAVORITE =
                CONTEXT + "/operate/addFileFavorite2";      // 收藏文件
        public static final String ADDFOLDERFAVORITE =
                CONTEXT + "/operate/addFolderFavorite2";    // 收藏文件夹
        public static final String DELFILEFAVORITE =
                CONTEXT + "/operate/delFileFavorite2";      // 取消收藏文件
        public static final String DELFOLDERFAVORITE =
                CONTEXT + "/operate/delFolderFavorite2";    // 取消收藏文件夹
        public static final String CLEANRECYCLE =
                CONTEXT + "/operate/cleanRecycle2";         // 清空回收站
        public static final String LOCKFILE =
                CONTEXT + "/operate/lockFile";              // 锁定文件
        public static final String UNLOCKFILE =
                CONTEXT + "/operate/unlockFile";            // 解锁文件
        public static final String ADDFILEINTEREST =
                CONTEXT + "/operate/addFileInterest2";      // 关注文件
        public static final String ADDFOLDERINTEREST =
                CONTEXT + "/operate/addFolderInterest2";    // 关注文件夹
        public static final String DELFILEINTEREST =
                CONTEXT + "/operate/delFileInterest2";      // 取消关注文件
        public static final String DELFOLDERINTEREST =
                CONTEXT + "/operate/delFolderInterest2";    // 取消关注文件夹

    }
}
