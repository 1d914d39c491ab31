/*
 * Holds the relative request paths of a remote web service as string constants, grouped into
 * nested classes by feature area such as login, messaging, file queries, file operations,
 * workflow, sharing and notifications. All but one path is built by joining one of three context
 * roots declared at the top with an area segment and an action name. The root used decides which
 * server-side path family a request reaches. Nothing here holds state or makes calls. The strings
 * carry no host, so the base address and any parameters must be added by the code that reads these
 * constants.
 */
package com.bradarel.webservice;

/**
 * Every field is a static final String set from a constant expression, so the compiler inlines
 * each value into the classes that use it. An edited path takes effect in a caller only once that
 * caller is recompiled as well.
 */
public class WebInterface {
    /**
     * Root for the rest-context paths. The root an action uses differs from endpoint to endpoint,
     * even within one nested class, so when a path is moved or renamed it must keep its own root
     * rather than be rebuilt from the group name.
     */
    public static final String CONTEXT_XML = "/services/rest";
    /**
     * Root used by most actions in this class. Several area segments, such as /login, /log and
     * /lv, /query and /external, appear under this root and the rest root alike, so the area
     * segment alone does not tell which root a path uses.
     */
    public static final String CONTEXT_JSON = "/services/json";
    /**
     * Third root, with no json or rest segment. It is used by every qrCode, setting, docNotify and
     * secret action, and by some user and external actions.
     */
    public static final String CONTEXT_JSON_2 = "/services2";

    /**
     * Paths used during sign-in and server discovery. The three QR code actions use the third
     * root; the others mix the rest and JSON roots.
     */
    public static final class Login {
        /**
         * The only path in the class that takes no context root and that already carries a query
         * string. It resolves from the server root, and any further parameter appended to it must
         * be joined with & rather than ?.
         */
        public static final String DOWNLOAD_APK = "/client?type=android";// 下载最新版本安卓安装包
        public static final String CLEAN_DEVICE_DONE = CONTEXT_XML + "/login/cleanDeviceDone";// 扫码获取服务器地址后通知服务器端
        /**
         * Both login actions sit under /login on the JSON root, while CLEAN_DEVICE_DONE and
         * CHECK_VERSION in the same group use the rest root.
         */
        public static final String LOGIN = CONTEXT_JSON + "/login/login3ForAndroid";// 登录
        public static final String LOGIN_KEY = CONTEXT_JSON + "/login/login3ByLoginKeyForAndroid";// Caas 登录
        public static final String CHECK_VERSION = CONTEXT_XML + "/login/checkAndroidUpdate";// 检查是否安装新版本
        /**
         * This is a different endpoint from Setting.GET_SERVER_SETTING: this one uses the JSON
         * root and an action name ending in 2, the other uses the third root with no suffix.
         */
        public static final String GET_SERVER_SETTING_2 = CONTEXT_JSON + "/login/getServerSetting2";// 获取服务器功能按钮配置
        /**
         * The two trial-user actions differ only by the UsingPhone suffix on the action name.
         */
        public static final String CREATE_TRAIL_USER = CONTEXT_JSON + "/login/createTrailUser";
        public static final String CREATE_TRAIL_USER_USING_PHONE = CONTEXT_JSON + "/login/createTrailUserUsingPhone";

        /**
         * Approve, reject and occupy all sit under /qrCode on the third root, unlike the other
         * login paths.
         */
        public static final String APPROVE_QR_CODE = CONTEXT_JSON_2 + "/qrCode/approveQrCode";// 批准扫码登录
        public static final String REJECT_QR_CODE = CONTEXT_JSON_2 + "/qrCode/rejectQrCode";// 拒绝扫码登录
        public static final String OCCUPY_QR_CODE = CONTEXT_JSON_2 + "/qrCode/occupyQrCode";// 占用二维码
    }

    public static final class Setting {
        public static final String GET_SERVER_SETTING = CONTEXT_JSON_2 + "/setting/getServerSetting";
    }

    /**
     * GET_ROLE_LIST uses the /organization area even though it is grouped with the user actions.
     * MODIFY_PWD is the only path in this group on the third root.
     */
    public static final class User {
        public static final String GET_ROLE_LIST = CONTEXT_JSON + "/organization/getRoleList";// 获取角色列表
        public static final String GET_USE_SPACE_SIZE_INFO = CONTEXT_JSON + "/user/getUseSpaceSizeInfo";// 获取空间信息
        public static final String GET_USER_DETAIL = CONTEXT_JSON + "/user/getUserDetail";// 获取用户详细信息
        public static final String SET_LANGUAGE = CONTEXT_JSON + "/user/setLanguage";// 修改语言
        /**
         * This has the same simple name as Organization.GET_ONLINE_LIST but reaches
         * /user/getOnlineList2 instead. Code importing both nested classes must qualify the name
         * to pick the right one.
         */
        public static final String GET_ONLINE_LIST = CONTEXT_JSON + "/user/getOnlineList2";// 获取同一服务器所有在线用户
        public static final String GET_USER_TREE_ITEM_LIST = CONTEXT_JSON + "/user/getUserTreeItemList";// 从上级开始获取树级列表
        public static final String MODIFY_PWD = CONTEXT_JSON_2 + "/user/modifyPwd";// 修改密码
    }

    /**
     * GET_SUB_ITEM_LIST here and in Query share a simple name but target different areas; the
     * Query one reaches getSubItemList3.
     */
    public static final class Organization {
        public static final String GET_SERVER_LIST = CONTEXT_JSON + "/organization/getServerList";// 获取服务器列表
        public static final String GET_ONLINE_LIST = CONTEXT_JSON + "/organization/getOnlineList";// 获取已在线服务器
        public static final String GET_SUB_ITEM_LIST = CONTEXT_JSON + "/organization/getSubItemList";// 获取部门/系统（下级用户和部门）列表
    }

    /**
     * The /lv actions use the JSON root and the /log actions use the rest root. Each constant
     * ending in FROM reaches the same action name with a From suffix, which the existing comments
     * describe as limited to entries after a given time.
     */
    public static final class Log {
        public static final String GETMYLASTVISIT = CONTEXT_JSON + "/lv/getMyLastVisit";// 获取上次登录信息
        public static final String GETMYLASTVISITFROM = CONTEXT_JSON + "/lv/getMyLastVisitFrom";// 获取某时间后的上次登录信息
        public static final String GETFILELOGLISTFROM = CONTEXT_JSON + "/lv/getFileLogListFrom";// 获取某时间后的文件日志详细
        public static final String GETFOLDERLOGLISTFROM = CONTEXT_JSON + "/lv/getFolderLogListFrom";// 获取某时间后的文件夹日志详细

        public static final String GETLOGLISTALL = CONTEXT_XML + "/log/getLogListAll";// 查看当前服务器外所有已在线用户最后登录
        public static final String GETLOGLISTGROUP = CONTEXT_XML + "/log/getLogListGroup";// 获取I同组成员动态
        public static final String GETLOGLISTONLINEINSERVER = CONTEXT_XML + "/log/getLogListOnlineInServer";// 查看当前服务器内已在线用户最后登录
        public static final String GETLOGLISTUSER = CONTEXT_XML + "/log/getLogListUser";// 查看获取用户/文件夹 用户动态
        /**
         * This and the next constant carry identical comment text. The next one ends in From, so
         * it reaches a separate time-bounded action.
         */
        public static final String GETLOGLISTALLINSERVER = CONTEXT_JSON + "/lv/getLogListAllInServer";// 查看当前服务器内所有已在线用户最后登录(兼容标签云)
        public static final String GETLOGLISTALLINSERVERFROM = CONTEXT_JSON + "/lv/getLogListAllInServerFrom";// 查看当前服务器内所有已在线用户最后登录(兼容标签云)
    }

    /**
     * Sending is split across roots. Text goes through addTalkMsg on the JSON root, while file,
     * image and cited-item posts use the rest root, as do forwarding, read recording and the
     * workshop create, rename, delete and quit actions. Every message and conversation lookup uses
     * the JSON root.
     */
    public static final class Talk {
        /**
         * The two cite action names end in 2 and the plain file and image actions do not. The
         * constant names drop that suffix, so only the path string shows which version is reached.
         */
        public static final String ADDCITEFILE = CONTEXT_XML + "/talk/addCiteFile2";// 发布引用文件消息
        public static final String ADDCITEFOLDER = CONTEXT_XML + "/talk/addCiteFolder2";// 发布引用文件夹消息
        public static final String ADDTALKFILE = CONTEXT_XML + "/talk/addFile";// 发布文件消息
        public static final String ADDTALKIMAGE = CONTEXT_XML + "/talk/addImage";// 发布图片消息
        public static final String ADDTALKMSG = CONTEXT_JSON + "/talk/addTalkMsg";// 发送文本消息
        public static final String ADDWORKSHOP = CONTEXT_XML + "/talk/addWorkshop";// 添加讨论组
        public static final String CHANGEWORKSHOPNAME = CONTEXT_XML + "/talk/changeWorkshopName";// 修改讨论组名称
        public static final String DELWORKSHOP = CONTEXT_XML + "/talk/delWorkshop";// 删除讨论组
        public static final String FORWARDTALKFILE = CONTEXT_XML + "/talk/forwardTalkFile";// 转发消息
        /**
         * After and Before differ only in direction from the given timestamp, so fetching new
         * messages and paging back through history each need their own action.
         */
        public static final String GETMSGLISTAFTER = CONTEXT_JSON + "/talk/getMsgListAfter";// 获取某时间戳后的的某会话消息
        public static final String GETMSGLISTBEFORE = CONTEXT_JSON + "/talk/getMsgListBefore";// 获取某时间戳前的的某会话消息
        public static final String GETREADTIMELIST = CONTEXT_JSON + "/talk/getReadTimeList";// 获取其他会话参与人的消息读取时间（不含自己）
        public static final String GETTALKBYTALKID = CONTEXT_JSON + "/talk/getTalkByTalkId";// 根据会话ID获取讨论组信息
        public static final String GETTALKBYUSERID = CONTEXT_JSON + "/talk/getTalkByUserId";// 获取两人或讨论组会话
        public static final String GETTALKPARTICIPANTLIST = CONTEXT_JSON + "/talk/getTalkParticipantList";// 获取会话的参与人的详细信息列表
        public static final String GETWORKSHOPLIST = CONTEXT_JSON + "/talk/getWorkshopList";// 获取讨论组列表
        public static final String QUITWORKSHOP = CONTEXT_XML + "/talk/quitWorkshop";// 退出当前讨论
        public static final String READINGTALKMSG = CONTEXT_XML + "/talk/readingTalkMsg";// 记录读消息
        /**
         * Joining a workshop uses the JSON root, whereas leaving it through QUITWORKSHOP uses the
         * rest root.
         */
        public static final String SETUP_WORKSHOP = CONTEXT_JSON + "/talk/setupWorkshop";// 加入讨论组
    }

    /**
     * Readers of file-centre data. Most use the JSON root, but the info, recycle, share, upload
     * and conflict lists use the rest root, and GETVERSIONLIST sits in the /lv area rather than
     * /query.
     */
    public static final class Query { // /query，文件中心-文件信息相关
        /**
         * These constant names leave out the 2 suffix of the actions they reach, getFileInfo2 and
         * getFolderInfo2.
         */
        public static final String GETFILEINFO = CONTEXT_JSON + "/query/getFileInfo2";// 获取文件信息
        public static final String GETFOLDERINFO = CONTEXT_JSON + "/query/getFolderInfo2";// 获取文件夹信息
        public static final String GETSHAREUSERLIST = CONTEXT_JSON + "/query/getShareUserList";// 获取共享用户列表（授权者和用户列表）
        public static final String GETFAVORITELIST = CONTEXT_JSON + "/query/getFavoriteList";// 获取文件/夹的收藏夹列表
        public static final String GETINTERESTLIST = CONTEXT_JSON + "/query/getInterestList";// 获取文件/夹的关注夹列表
        public static final String GETFELLOWSUBITEMLIST = CONTEXT_JSON + "/query/getFellowSubItemList";// 获取同文件夹下所有子系统文件夹
        /**
         * Both sub-item paths target the version 3 action. The second only appends From, the same
         * naming pattern the Log group uses for its time-bounded variants.
         */
        public static final String GET_SUB_ITEM_LIST = CONTEXT_JSON + "/query/getSubItemList3";// 获取下级文件夹和文件列表
        public static final String GET_SUB_ITEM_LIST_3_FROM = CONTEXT_JSON + "/query/getSubItemList3From";// 获取下级子文件夹和文件列表
        public static final String GETSEARCHLISTFROMBYFOLDERID = CONTEXT_JSON + "/query/getSearchListFromByFolderId";// 按文件夹检索
        /**
         * Its comment places this count call first once a keyword is entered, ahead of
         * GETSEARCHLISTFROMBYFOLDERID, which fetches the matching entries.
         */
        public static final String GETSEARCHLISTCOUNTBYFOLDERID = CONTEXT_JSON + "/query/getSearchListCountByFolderId";// 获取搜索到的文件/夹数量（输入关键字后首先调用）
        public static final String GETINFOLIST = CONTEXT_XML + "/query/getInfoList";// /query/getInfoList指令，获取文件与文件夹结合信息（结合两者的一些信息）
        public static final String GETRECYCLELIST = CONTEXT_XML + "/query/getRecycleList";// /query/getRecycleList指令，获取回收站文件/夹列表（含各字段以获取回收站上级以上父文件/夹路径）
        public static final String GETSHARELIST = CONTEXT_XML + "/query/getShareList";// /query/getShareList指令，获取共享文件夹列表（共享文件-我共享的、共享文件-共享给我的、共享文件夹-我共享的、共享文件夹-共享给我的）
        public static final String GETUPLOADLIST = CONTEXT_XML + "/query/getUploadList";// query/getUploadList指令，获取上传列表

        public static final String GETCONFLICTLIST = CONTEXT_XML + "/query/getConflictList";// /query/getConflictList指令，获取冲突列表
        public static final String GETVERSIONLIST = CONTEXT_JSON + "/lv/getFileVersionList";// 获取文件版本列表
    }

    /**
     * Write actions on files and folders. Every path here uses the rest root except
     * CREATEFOLDERBYPATHLIST. Most action names end in 2, which the constant names leave out;
     * copyTalkFile, addFileDownloadLog, createFile, createFolderByPathList and prepareFileUpload
     * have no suffix.
     */
    public static final class Operate {
        public static final String ADDFILEFAVORITE = CONTEXT_XML + "/operate/addFileFavorite2";// /operate/addFileFavorite2指令，收藏文件
        public static final String ADDFOLDERFAVORITE = CONTEXT_XML + "/operate/addFolderFavorite2";// /operate/addFolderFavorite2指令，收藏文件夹
        public static final String ADDFILEINTEREST = CONTEXT_XML + "/operate/addFileInterest2";// /operate/addFileInterest2指令，关注文件
        public static final String ADDFOLDERINTEREST = CONTEXT_XML + "/operate/addFolderInterest2";// /operate/addFolderInterest2指令，关注文件夹
        /**
         * Per their comments, clearing the recycle bin and the two completeDelete actions act on
         * items already removed through DELETEFILE or DELETEFOLDER. RESTOREFILE and RESTOREFOLDER
         * bring such items back instead.
         */
        public static final String CLEANRECYCLE = CONTEXT_XML + "/operate/cleanRecycle2";// /operate/cleanRecycle2指令，清空回收站，删除已经删除的文件和文件夹
        public static final String COMPLETEDELETEFILE = CONTEXT_XML + "/operate/completeDeleteFile2";// /operate/completeDeleteFile2指令，彻底删除已经删除的文件
        public static final String COMPLETEDELETEFOLDER = CONTEXT_XML + "/operate/completeDeleteFolder2";// /operate/completeDeleteFolder2指令，彻底删除已经删除的文件夹
        public static final String COPYFILE = CONTEXT_XML + "/operate/copyFile2";// /operate/copyFile2指令，复制文件
        public static final String COPYFOLDER = CONTEXT_XML + "/operate/copyFolder2";// 复制文件夹
        public static final String COPYTALKFILE = CONTEXT_XML + "/operate/copyTalkFile";// /operate/copyTalkFile指令，将讨论组里的文件直接链接到文件中心
        public static final String DELETEFILE = CONTEXT_XML + "/operate/deleteFile2";// 删除文件。
        public static final String DELETEFOLDER = CONTEXT_XML + "/operate/deleteFolder2";// /operate/deleteFolder2指令，删除指定文件夹。
        public static final String DELFILEFAVORITE = CONTEXT_XML + "/operate/delFileFavorite2";// /operate/delFileFavorite2指令，删除文件收藏
        public static final String DELFOLDERFAVORITE = CONTEXT_XML + "/operate/delFolderFavorite2";// /operate/delFolderFavorite2指令，删除文件夹收藏
        public static final String DELFILEINTEREST = CONTEXT_XML + "/operate/delFileInterest2";// /operate/delFileInterest2指令，删除文件关注
        public static final String DELFOLDERINTEREST = CONTEXT_XML + "/operate/delFolderInterest2";// /operate/delFolderInterest2指令，删除文件夹关注
        public static final String MOVEFILE = CONTEXT_XML + "/operate/moveFile2";// /operate/moveFile2指令，剪贴/移动文件
        public static final String MOVEFOLDER = CONTEXT_XML + "/operate/moveFolder2";// /operate/moveFolder2指令，剪贴/移动文件夹
        public static final String RENAMEFILE = CONTEXT_XML + "/operate/renameFile2";// /operate/renameFile2指令，重命名文件
        public static final String RENAMEFOLDER = CONTEXT_XML + "/operate/renameFolder2";// 重命名文件夹
        public static final String RESTOREFILE = CONTEXT_XML + "/operate/restoreFile2";// /operate/restoreFile2指令，从回收站中恢复文件
        public static final String RESTOREFOLDER = CONTEXT_XML + "/operate/restoreFolder2";// /operate/restoreFolder2指令，从回收站中恢复文件夹
        public static final String ADDFOLDER = CONTEXT_XML + "/operate/addFolder2";// 新建文件夹
        public static final String ADDFILEDOWNLOADLOG = CONTEXT_XML + "/operate/addFileDownloadLog";// operate/addFileDownloadLog指令，记录文档下载日志
        public static final String CREATEFILE = CONTEXT_XML + "/operate/createFile";// 新建文件
        /**
         * The one JSON-root action in this group. Per its comment, it creates several nested
         * folder levels from a path list in a single request.
         */
        public static final String CREATEFOLDERBYPATHLIST = CONTEXT_JSON + "/operate/createFolderByPathList";// /operate/createFolderByPathList指令，在指定路径中新建文件夹（新建多层）
        public static final String PREPAREFILEUPLOAD = CONTEXT_XML + "/operate/prepareFileUpload";// /operate/prepareFileUpload指令，上传文件准备指令
        /**
         * Conflicts listed through Query.GETCONFLICTLIST are handled through this action; the
         * listing uses the /query area and this one uses /operate.
         */
        public static final String SOLVECONFLICT = CONTEXT_XML + "/operate/solveConflict2";// /operate/solveConflict2指令，处理上传或下载冲突文件
    }

    /**
     * Lock, unlock and lock-list actions, followed by a send and a reject action for unlock
     * requests, all on the JSON root.
     */
    public static final class Edit {
        public static final String LOCK_FILE = CONTEXT_JSON + "/edit/lockFile";
        public static final String UNLOCK_FILE = CONTEXT_JSON + "/edit/unlockFile";
        public static final String GET_LOCK_LIST = CONTEXT_JSON + "/edit/getLockList";

        public static final String SEND_UNLOCK_FILE_REQUEST = CONTEXT_JSON + "/edit/sendUnlockFileRequest";
        public static final String REJECT_UNLOCK_FILE_REQUEST = CONTEXT_JSON + "/edit/rejectUnlockFileRequest";
    }

    /**
     * Workflow actions, all on the JSON root. Several action names carry version suffixes
     * (launchProcess2, startProcess3, setNodePass3) while the fail and back node actions carry
     * none, so each suffix must be kept when a path is edited.
     */
    public static final class Bpm {
        public static final String CREATE_PROCESS = CONTEXT_JSON + "/bpm/createProcess";
        public static final String CREATE_PROCESS_BY_TEMPLATE_ID = CONTEXT_JSON + "/bpm/createProcessByTemplateId";
        public static final String LAUNCH_PROCESS = CONTEXT_JSON + "/bpm/launchProcess2";
        public static final String START_PROCESS = CONTEXT_JSON + "/bpm/startProcess3";
        /**
         * Pass, fail and back are the node outcomes reachable through this group. Only pass
         * carries a version suffix.
         */
        public static final String SETNODEPASS = CONTEXT_JSON + "/bpm/setNodePass3";
        public static final String SETNODEFAIL = CONTEXT_JSON + "/bpm/setNodeFail";
        public static final String SETNODEBACK = CONTEXT_JSON + "/bpm/setNodeBack";

        public static final String ADD_PROCESS_FILE = CONTEXT_JSON + "/bpm/addProcessFile";
        public static final String DELETE_PROCESS = CONTEXT_JSON + "/bpm/delProcess";
        public static final String DELETE_PROCESS_FILE = CONTEXT_JSON + "/bpm/delProcessFile";
        public static final String SET_PROCESS_TITLE = CONTEXT_JSON + "/bpm/setProcessTitle";
        public static final String DELETE_LAUNCHER_REMIND = CONTEXT_JSON + "/bpm/delLauncherRemind";
        /**
         * The list actions split processes by state: not handled, involved and handled, running,
         * and archived. Per its comment, GETALLARCHIVEDPROCESSLIST covers all archived processes
         * rather than only the caller's.
         */
        public static final String GETINVOLVEDANDHANDLEDPROCESSLIST = CONTEXT_JSON + "/bpm/getInvolvedAndHandledProcessList";// 我参与或已办的流程列表
        public static final String GETINVOLVEDANDARCHIVEDPROCESSLIST = CONTEXT_JSON + "/bpm/getInvolvedAndArchivedProcessList";// 我参与或已办的已归档流程列表列表
        public static final String GETNOTHANDLEPROCESSLIST = CONTEXT_JSON + "/bpm/getNotHandleProcessList";// 待办的流程列表
        public static final String GETRUNNINGPROCESSLIST = CONTEXT_JSON + "/bpm/getRunningProcessList";// 获取已办的运行流程列表（未归档）
        public static final String GETARCHIVEDPROCESSLIST = CONTEXT_JSON + "/bpm/getArchivedProcessList";// 已办的已归档流程列表
        public static final String GETALLARCHIVEDPROCESSLIST = CONTEXT_JSON + "/bpm/getAllArchivedProcessList";// 所有归档流程
        public static final String GET_PROCESS_TEMPLATE_WITH_FILE_LIST = CONTEXT_JSON + "/bpm/getProcessTemplateWithFileList";
        public static final String GETPROCESSDETAIL = CONTEXT_JSON + "/bpm/getProcessDetail";
    }

    /**
     * Mail read, list and delete actions, all under /email on the JSON root.
     */
    public static final class Email {
        public static final String DELEMAIL = CONTEXT_JSON + "/email/delEmail";// 删除邮件
        public static final String GETCONTACTLIST = CONTEXT_JSON + "/email/getContactList";// 获取邮箱用户通讯录
        public static final String GETEMAILBOXADDRESSLIST = CONTEXT_JSON + "/email/getEmailBoxAddressList";// 获取用户邮箱地址列表
        public static final String GETMAILDETAIL = CONTEXT_JSON + "/email/getMailDetail";// 获取邮件详细信息
        public static final String GETSORTMAILLISTBYTIMEPERIOD = CONTEXT_JSON + "/email/getSortMailListByTimePeriod";// 按日期排序获取文件夹下邮件
    }

    /**
     * Page count and page size are separate actions, so a viewer that needs both must make two
     * requests.
     */
    public static final class Preview {// 文件转换相关
        public static final String GETDOCUMENTPAGENUM = CONTEXT_JSON + "/preview/getDocumentPageNum";
        public static final String GETDOCUMENTPAGESIZE = CONTEXT_JSON + "/preview/getDocumentPageSize";
        public static final String GETYQPREVIEWURL = CONTEXT_JSON + "/preview/getYQPreviewURL";// 获取报表文件预览 URL
        public static final String ISDOCUMENTPREVIEW = CONTEXT_JSON + "/preview/isDocumentPreview";// 判断文件是否可预览（通过预览器请求地址）
    }

    /**
     * The roots are mixed here. Create and modify use the third root, cancel and every read use
     * the JSON root, and GET_EXTERNAL_LIST sits under /query rather than /external.
     */
    public static final class External {
        public static final String CREATE_EXTERNAL_FILE = CONTEXT_JSON_2 + "/external/createExternalFile";
        public static final String CREATE_EXTERNAL_FOLDER = CONTEXT_JSON_2 + "/external/createExternalFolder";
        public static final String CANCEL_EXTERNAL = CONTEXT_JSON + "/external/cancelExternal";
        public static final String GET_EXTERNAL_LIST = CONTEXT_JSON + "/query/getExternalList";
        public static final String GET_MY_EXTERNAL_LIST = CONTEXT_JSON + "/external/getMyExternalList";
        public static final String GET_EXTERNAL_INFO = CONTEXT_JSON + "/external/getExternalInfo";
        public static final String GET_EXTERNAL_LIST_BY_FILE_ID = CONTEXT_JSON + "/external/getExternalListByFileId";
        public static final String GET_EXTERNAL_LIST_BY_FOLDER_ID = CONTEXT_JSON + "/external/getExternalListByFolderId";
        public static final String MODIFY_EXTERNAL = CONTEXT_JSON_2 + "/external/modifyExternal";
    }

    /**
     * The share flow spans three areas. Applications go to /operate on the rest root, approvals
     * and rejections go to /share on the JSON root, and share listing and setting go to /share2 on
     * the JSON root.
     */
    public static final class Share {// /share/2共享文件/夹指令，支持新共享功能
        public static final String APPLYFILEAUTHORIZATION = CONTEXT_XML + "/operate/applyFileAuthorization"; // 申请文件授权
        public static final String APPLYFOLDERAUTHORIZATION = CONTEXT_XML + "/operate/applyFolderAuthorization";// 申请文件夹授权
        public static final String APPROVEFILEAUTHORIZATION = CONTEXT_JSON + "/share/approveFileAuthorization";// 批准文件申请
        public static final String APPROVEFOLDERAUTHORIZATION = CONTEXT_JSON + "/share/approveFolderAuthorization";// 批准文件夹申请
        public static final String REJECTFILEAUTHORIZATION = CONTEXT_JSON + "/share/rejectFileAuthorization";// 拒绝文件申请
        public static final String REJECTFOLDERAUTHORIZATION = CONTEXT_JSON + "/share/rejectFolderAuthorization";// 拒绝文件夹申请
        public static final String GET_FOLDER_SHARE_LIST = CONTEXT_JSON + "/share2/getFolderShareList";// /share2/getFolderShareList指令，获取共享信息（共享文件夹-共享给我的，我共享的）
        public static final String GET_FILE_SHARE_LIST = CONTEXT_JSON + "/share2/getFileShareList";// /share2/getFileShareList指令，获取共享信息（共享文件-共享给我的，我共享的）
        public static final String SET_FOLDER_SHARE = CONTEXT_JSON + "/share2/setFolderShare";// /share2/setFolderShare指令，共享文件夹
        public static final String SET_FILE_SHARE = CONTEXT_JSON + "/share2/setFileShare";// /share2/setFileShare指令，共享文件
    }

    /**
     * A separate /authorization flow on the JSON root, with its own apply, approve, reject and
     * delete actions. It is distinct from the apply and approve paths in Share.
     */
    public static final class Authorization {
        public static final String APPLY_AUTHORIZATION = CONTEXT_JSON + "/authorization/applyAuthorization";
        public static final String GET_GRANT_USER_LIST = CONTEXT_JSON + "/authorization/getGrantUserList";
        public static final String DELETE_APPLY_AUTHORIZATION = CONTEXT_JSON + "/authorization/deleteApplyAuthorization";
        public static final String GET_APPLY_AUTHORIZATION_LIST = CONTEXT_JSON + "/authorization/getApplyAuthorizationList";
        public static final String APPROVE_AUTHORIZATION = CONTEXT_JSON + "/authorization/approveAuthorization";
        public static final String REJECT_AUTHORIZATION = CONTEXT_JSON + "/authorization/rejectAuthorization";
        public static final String GET_AUTHORIZATION_INFO = CONTEXT_JSON + "/authorization/getAuthorizationInfo";
        public static final String GET_NOT_HANDLE_AUTHORIZATION_LIST = CONTEXT_JSON + "/authorization/getNotHandleAuthorizationList";
        public static final String GET_HANDLED_AUTHORIZATION_LIST = CONTEXT_JSON + "/authorization/getHandledAuthorizationList";
    }

    /**
     * All these actions sit under /docNotify on the third root. A notification and the messages
     * attached to it each have their own add and delete actions, and approve and reject act on the
     * notification.
     */
    public static final class DocNotify {
        public static final String ADD_DOC_NOTIFY = CONTEXT_JSON_2 + "/docNotify/addDocNotify";
        public static final String DELETE_DOC_NOTIFY = CONTEXT_JSON_2 + "/docNotify/deleteDocNotify";
        public static final String GET_SENT_NOTIFY_DETAIL_LIST = CONTEXT_JSON_2 + "/docNotify/getSentNotifyDetailList";
        public static final String GET_MY_NOTIFY_DETAIL_LIST = CONTEXT_JSON_2 + "/docNotify/getMyNotifyDetailList";
        public static final String GET_NOTIFY_DETAIL = CONTEXT_JSON_2 + "/docNotify/getNotifyDetail";
        public static final String ADD_NOTIFY_MESSAGE = CONTEXT_JSON_2 + "/docNotify/addNotifyMessage";
        public static final String DELETE_NOTIFY_MESSAGE = CONTEXT_JSON_2 + "/docNotify/deleteNotifyMessage";
        public static final String APPROVE_DOC_NOTIFY = CONTEXT_JSON_2 + "/docNotify/approveDocNotify";
        public static final String REJECT_DOC_NOTIFY = CONTEXT_JSON_2 + "/docNotify/rejectDocNotify/";
        public static final String GET_NOTIFY_STATISTIC_DETAIL = CONTEXT_JSON_2 + "/docNotify/getNotifyStatisticDetail";
    }

    /**
     * Both actions use the third root under /secret: one reads a file secret for an account, and
     * the other modifies a file's secret level.
     */
    public static final class Secret {
        public static final String GET_FILE_ACCOUNT_SECRET = CONTEXT_JSON_2 + "/secret/getFileAccountSecret";
        public static final String MODIFY_FILE_SECRET_LEVEL = CONTEXT_JSON_2 + "/secret/modifyFileSecretLevel";
    }
}
