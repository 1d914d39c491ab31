/*
 * Dispatches push-service broadcast actions, matched by their action string, to local work. Chat
 * messages go to MsgDService. Interest notifications are stored, shown in the status bar and
 * re-sent as INTEREST_REFRESH. Talk-group pushes trigger a web fetch whose result is stored and
 * re-sent as TALKGROUP_REFRESH. Server and user presence changes update StateManager. When the
 * main server comes online, it also starts logins to the other listed servers and refreshes the
 * online list and the organisation tree. DAOs are scoped by the logged-in user id and a server
 * code.
 */
package com.bradarel.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.InterestNotifyDao;
import com.bradarel.db.TalkBizDao;
import com.bradarel.db.UserTreeBizDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.InterestNotifyInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.OnlineBizInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.UserTreeItemBizInfo;
import com.bradarel.model.comm.SendInfoInterestNotify;
import com.bradarel.model.comm.SendInfoMsg;
import com.bradarel.service.ReLoginOtherService;
import com.bradarel.service.io.MsgDService;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.PreferencesUtils;

import java.util.List;

public class MessageHandler {

    /**
     * Log tag used only for the online-count line below; it does not match the class name.
     */
    static final String TAG = "PushMessageReceiver";

    /// 交流
    public static final String TALK_REFRESH = MessageHandler.class.getName() + ".TALK_REFRESH";
    /// 精确关注
    public static final String INTEREST_REFRESH = MessageHandler.class.getName() + ".INTEREST_REFRESH";
    /// 交流组
    public static final String TALKGROUP_REFRESH = MessageHandler.class.getName() + ".TALKGROUP_REFRESH";

    /// 服务器上线
    public static final String SERVER_ONLINE = MessageHandler.class.getName() + ".SERVER_ONLINE";
    /// 服务器下线
    public static final String SERVER_OFFLINE = MessageHandler.class.getName() + ".SERVER_OFFLINE";
    /// 切换语言
    public static final String CHANGE_LANGUAGE = MessageHandler.class.getName() + ".CHANGE_LANGUAGE";

    /**
     * 处理消息
     */
    public static void onHandler(String action, Bundle bundle, Context context) {
        // Each branch compares the action with equals, so action must be non-null; bundle is read
        // without a null check, so every push action is expected to carry extras. Unknown actions
        // fall through and do nothing.
        if (action.equals("com.bradarel.service.PushService.BROADCAST_TALK_MSG")) {        // 消息
            SendInfoMsg pmMsgInfo = (SendInfoMsg) bundle.getSerializable("msgInfo");
            if (pmMsgInfo != null) {
                String code = bundle.getString("code");

                // The message and its server code are passed on unchanged; decoding and storage
                // happen in MsgDService, started through the application context so it does not
                // depend on the caller's lifetime.
                Intent msgService = new Intent(context.getApplicationContext(), MsgDService.class);
                msgService.putExtra("msgInfo", pmMsgInfo);
                msgService.putExtra("code", code);
                context.getApplicationContext().startService(msgService);
            }
        } else if (action.equals("com.bradarel.service.PushService.BROADCAST_INTEREST_NOTIFY")) {// 精确关注
            SendInfoInterestNotify interestNotify = (SendInfoInterestNotify) bundle.getSerializable("interestInfo");
            if (interestNotify != null) {
                String code = bundle.getString("code");
                /// 数据库中插入
                InterestNotifyInfo notifyInfo = new InterestNotifyInfo(interestNotify, code, context);
                // The DAO is keyed by the logged-in user id and the main server code from
                // preferences, while the record itself carries the code that came with the push.
                InterestNotifyDao interestNotifyDao = InterestNotifyDao.getInstance(context,
                        LoginedUser.getId(context), PreferencesUtils.getMainCode(context));
                interestNotifyDao.saveInterestNotifyInfo(notifyInfo);
                /// 通知栏
                NotificationUtils.sendInterestNotification(interestNotify, context);

                // 刷新界面及未读信息
                Intent refreshIntent = new Intent(INTEREST_REFRESH);
                // Restricting the broadcast to this package keeps the refresh, which carries the
                // notification payload, inside the app's own receivers.
                refreshIntent.setPackage(context.getPackageName());
                refreshIntent.putExtra("interestInfo", interestNotify);
                refreshIntent.putExtra("code", code);
                context.getApplicationContext().sendBroadcast(refreshIntent);
            }
        } else if (action.equals("com.bradarel.service.PushService.BROADCAST_GET_TALK")) { // 交流组
            // A missing talkId reads as 0 and is still sent to the server as is.
            long talkId = bundle.getLong("talkId", 0);
            String code = bundle.getString("code");

            WebServiceManager manager = WebServiceManager.getInstance(context);
            /// 获取交流组
            manager.getTalkByTalkId(talkId, code, new WebServiceManager.WebServiceListener<TalkBizInfo>() {

                @Override
                public void onPost(String code, TalkBizInfo info) {
                    // The callback's code parameter shadows the outer code, so the DAO and the
                    // refresh broadcast use whatever code the web call reports back. A null result
                    // skips both the save and the refresh.
                    if (info != null) {
                        /// 插入数据库
                        TalkBizDao talkBizDao = TalkBizDao.getInstance(LoginedUser.getId(context), code, context);
                        talkBizDao.saveTalkBiz(info);

                        // 刷新界面及未读信息
                        Intent talkGroup = new Intent(TALKGROUP_REFRESH);
                        talkGroup.putExtra("code", code);
                        context.getApplicationContext().sendBroadcast(talkGroup);
                    }
                }
            });
        } else if (action.equals("com.bradarel.service.PushService.BROADCAST_FORCE_USER_OFFLINE")) {/// 被挤
            // The toast only informs the user; the actual shutdown is left to whatever receives
            // the exception-exit broadcast.
            Toast.makeText(context, R.string.toast_focus_offline, Toast.LENGTH_LONG).show();
            Intent exitIntent = new Intent("com.bradarel.BROADCAST_EXCEPTION_EXIT");
            context.getApplicationContext().sendBroadcast(exitIntent);
        } else if (action.equals("com.bradarel.service.PushService.BROADCAST_SERVER_ONLINE")) {/// 服务器上线
            final String serverCode = bundle.getString("code");
            final String mainServerCode = PreferencesUtils.getMainCode(context);
            // A missing "init" extra counts as true, so by default a main-server login also
            // reconnects the backup servers.
            boolean init = bundle.getBoolean("init", true);
            StateManager.onLine(serverCode, context);
            // Only the main server coming online triggers the extra work. Any other server is just
            // marked online by StateManager.onLine above.
            if (serverCode.equals(mainServerCode)) {
                StateManager.setVisibleUserId(mainServerCode, LoginedUser.getId(context), context);
                /// 重新连接备用服务器
                if (init) {/// 如果是初始化
                    // Example: with servers A, B and C listed and A as main, ReLoginOtherService
                    // is started twice, once with B's info and once with C's.
                    List<ServerInfo> serverInfoList = HostUtils.getServerList(context);
                    for (ServerInfo serverInfo : serverInfoList) {
                        if (!mainServerCode.equals(serverInfo.getServerCode())) {
                            Intent service = new Intent(context, ReLoginOtherService.class);
                            service.putExtra("serverInfo", serverInfo);
                            context.startService(service);
                        }
                    }
                }
                // Two independent requests are issued here, and each callback ignores a null list.
                WebServiceManager manager = WebServiceManager.getInstance(context);
                // 在线人数
                manager.getOnlineList(serverCode, new WebServiceManager.WebServiceListener<OnlineBizInfo>() {

                    @Override
                    public void onPost(String code, List<OnlineBizInfo> infoList) {
                        if (infoList != null) {
                            Logs.v(TAG, "在线人数: " + infoList.size());
                            StateManager.setOnLineState(infoList, context);
                        }
                    }
                });
                // 组织树变化
                manager.getUserTreeItemList(serverCode, new WebServiceManager.WebServiceListener<UserTreeItemBizInfo>() {

                    @Override
                    public void onPost(String code, List<UserTreeItemBizInfo> infoList) {
                        if (infoList != null) {
                            // The tree is saved under mainServerCode, which equals serverCode
                            // inside this branch.
                            UserTreeBizDao dao = UserTreeBizDao.getInstance(context, mainServerCode);
                            dao.saveList(infoList);
                        }
                    }
                });
            }
        } else if (action.equals("com.bradarel.service.PushService.BROADCAST_SERVER_OFFLINE")) {/// 服务器下线
            final String serverCode = bundle.getString("code");
            // Going offline only updates StateManager; no refresh broadcast is sent.
            StateManager.offLine(serverCode, context);


        } else if (action.equals("com.bradarel.service.PushService.BROADCAST_USER_ONLINE_OFFLINE")) {// 其他用户上线下线
            // Missing userId or clientType extras read as 0.
            int userId = bundle.getInt("userId");
            int clientType = bundle.getInt("clientType");
            StateManager.setOnLineState(userId, clientType, context);

        }
    }


}
