/*
 * Static facade over app-wide state held by the app's Application object: connection mode, online
 * flag, user ID, cookies and talk ID, most of them keyed by server code. Every call resolves that
 * object from the Context passed in, so callers must supply an Application or Activity. Setters
 * are synchronized on the class; getters are not. It also drives login and logout by starting or
 * stopping services and sending broadcasts.
 */
package com.bradarel.logic.manage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bradarel.app.Application;
import com.bradarel.cache.FileManager;
import com.bradarel.logic.MessageHandler;
import com.bradarel.model.AccountInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.OnlineBizInfo;
import com.bradarel.service.io.DocUDService;
import com.bradarel.service.push.PushService;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.PreferencesUtils;

import java.util.List;

import org.apache.http.client.CookieStore;

public class StateManager {

    /**
     * 服务器离线状态。
     *
     * @param code    解析状态改变的服务器的identity.
     * @param context For {@link #getApplication(Context)}
     */
    public static void offLine(String code, Context context) {
        // The state is saved before the broadcast, so receivers that query getServerState see the
        // new value.
        setServerState(code, false, context);
        Intent offline = new Intent(MessageHandler.SERVER_OFFLINE);
        // Receivers find which server changed under the "code" extra; onLine uses the same key.
        offline.putExtra("code", code);
        context.sendBroadcast(offline);
    }

    /**
     * 服务器恢复在线状态。
     *
     * @param code    解析状态改变的服务器的identity.
     * @param context For {@link #getApplication(Context)}
     */
    public static void onLine(String code, Context context) {
        setServerState(code, true, context);
        Intent online = new Intent(MessageHandler.SERVER_ONLINE);
        online.putExtra("code", code);
        context.sendBroadcast(online);
    }

    /**
     * 退出登录。
     *
     * @param context For {@link #getApplication(Context)}
     */
    public static void offLineFromLoginOut(Context context, boolean stopTask) {
        // 1.停止服务。
        if (stopTask) {
            // The document transfer service is stopped only when the caller asks, so logout can
            // leave transfers running.
            Intent docUD = new Intent(context, DocUDService.class);
            context.stopService(docUD);
        }

        // PushService is stopped by delivering an ACTION_STOP intent to the running service rather
        // than by stopService. It is sent only if the service is running, so a stopped service is
        // not started again just to be stopped.
        boolean isPush = AppUtils.isRuningService(context, PushService.class.getName());
        if (isPush) {
            Intent push = new Intent(context, PushService.class);
            push.setAction("com.bradarel.service.PushService.ACTION_STOP");
            context.startService(push);
        }

        // 2.退出并清理状态。
        StateManager.clearSate(context);
        // Runs after the state is cleared, so both in-memory state and shown notifications are
        // gone before the exit broadcast goes out.
        NotificationUtils.clear(context);

        // 3.清空缓存。
        String code = PreferencesUtils.getMainCode(context);
        // The main code is read from preferences, not from the just-cleared in-memory state, to
        // find whose decrypted cache to delete.
        FileManager.clearDecryptCache(context, code);

        // 4.退出。
        Intent offLineLoginOut = new Intent("com.bradarel.BROADCAST_EXIT");
        // Last step: the exit broadcast goes out only after services, state, notifications and
        // cache have been handled.
        context.sendBroadcast(offLineLoginOut);
    }

    /**
     * 用于主程序登录系统后，启动与服务器的所有连接。
     *
     * @param context
     */
    public static void onLineFromLogin(Context context) {
        String code = PreferencesUtils.getMainCode(context);
        // serverInfo may be null if no server is stored for the code; it is passed on to
        // PushService unchecked.
        ServerInfo serverInfo = HostUtils.getServerInfo(context, code);

        // 启动PushService.
        startPushService(context, serverInfo);
    }

    public static void startPushService(Context context, ServerInfo serverInfo) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction("com.bradarel.service.PushService.ACTION_START");
        // PushService reads the server info from this extra with ACTION_START; restartPushService
        // sends only the code instead.
        intent.putExtra("serverInfo", serverInfo);
        context.startService(intent);
    }

    public static void restartPushService(Context context, String code) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction("com.bradarel.service.PushService.ACTION_RESTART");
        intent.putExtra("code", code);
        context.startService(intent);
    }

    /**
     * 判断当前用户登录服务器状态。
     *
     * @param context
     * @return
     */
    public static boolean isOnline(Context context) {
        // Reports only the main server's online flag; other servers' states need getServerState
        // with their codes.
        String code = getMainCode(context);
        return getServerState(code, context);
    }

    /**
     * 获取登录服务器的唯一标识。
     *
     * @param context
     * @return
     */
    public static String getMainCode(Context context) {
        return PreferencesUtils.getMainCode(context);
    }

    /**
     * 获取登录服务器的ID。
     *
     * @param context
     * @return
     */
    public static long getMainId(Context context) {
        final String code = PreferencesUtils.getMainCode(context);
        final ServerInfo serverInfo = HostUtils.getServerInfo(context, code);
        // Returns 0L when no ServerInfo is stored for the main code, so 0 means no server ID is
        // known.
        return null != serverInfo ? serverInfo.getServerId() : 0L;
    }

    /**
     * 保存服务器连接地址模式。
     *
     * @param code
     * @param type
     * @param context
     */
    public static synchronized void setConnectMode(String code, int type, Context context) {
        // Written by the probe path in NetworkVerify. Storing a non-zero mode makes later verify
        // calls for this code skip probing.
        getApplication(context).setConnectMode(code, type);
    }

    /**
     * 保存最新的服务器连接状态。
     *
     * @param code
     * @param state
     * @param context
     */
    public static synchronized void setServerState(String code, Boolean state, Context context) {
        getApplication(context).setServerState(code, state);
    }

    /**
     * 保存可视化用户登录ID。
     *
     * @param code
     * @param id
     * @param context
     */
    public static synchronized void setVisibleUserId(String code, int id, Context context) {
        getApplication(context).setVisibleUserId(code, id);
    }

    /**
     * 保存Cookie对象。
     *
     * @param code
     * @param cookieStore
     */
    public static synchronized void setCookieStore(String code, CookieStore cookieStore, Context context) {
        getApplication(context).setCookieStore(code, cookieStore);
    }

    /**
     * 保存当前登录账户。
     *
     * @param info
     * @param context
     */
    public static synchronized void setLoginAccount(AccountInfo info, Context context) {
        getApplication(context).setLoginAccount(info);
    }

    /**
     * 修改用户的在线状态。
     *
     * @param id      用户的唯一标识.
     * @param state   修改后的在线状态.
     * @param context
     */
    public static synchronized void setOnLineState(int id, int state, Context context) {
        getApplication(context).setOnLineState(id, state);
    }

    /**
     * 修改用户在线状态集合。
     *
     * @param info
     * @param context
     */
    public static synchronized void setOnLineState(List<OnlineBizInfo> info, Context context) {
        getApplication(context).setOnLineState(info);
    }

    /**
     * 获取服务器连接地址模式。0.未确定、2.局域网、3.主机名、4.IP、5.代理.
     *
     * @param code 服务器唯一标识.
     * @return
     */
    public static int getConnectMode(String code, Context context) {
        // Values from NetworkVerify: 0 not known, 2 LAN, 3 hostname, 4 IP, 5 proxy. Mode 1 is a
        // setting meaning "try all" and is never stored.
        return getApplication(context).getConnectMode(code);
    }

    /**
     * 获取服务器的在线状态。
     *
     * @param code
     * @param context
     * @return
     */
    public static boolean getServerState(String code, Context context) {
        return getApplication(context).getServerState(code);
    }

    /**
     * 获取可视化用户登录ID。
     *
     * @param code
     * @param context
     * @return
     */
    public static int getVisibleUserId(String code, Context context) {
        return getApplication(context).getVisibleUserId(code);
    }

    /**
     * 获得Cookie对象。
     *
     * @param code
     * @return
     */
    public static CookieStore getCookieStore(String code, Context context) {
        return getApplication(context).getCookieStore(code);
    }

    /**
     * 获取用户的在线状态。
     *
     * @param id      用户的唯一标识.
     * @param context
     * @return
     */
    public static int getOnLineState(int id, Context context) {
        return getApplication(context).getOnLineState(id);
    }

    /**
     * 清理状态。
     *
     * @param context
     */
    public static void clearSate(Context context) {
        // Clears whatever the Application holds. It is not synchronized, unlike the setters.
        getApplication(context).clearSate();
    }

    /**
     * 保存当前会话ID。
     *
     * @param id
     * @param context
     */
    public static void setTalkId(long id, Context context) {
        getApplication(context).setTalkId(id);
    }

    /**
     * 获得当前会话ID。
     *
     * @param context
     * @return
     */
    public static long getTalkId(Context context) {
        return getApplication(context).getTalkId();
    }

    public static List<String> getOfflineServer(Context context) {
        return getApplication(context).getOfflineServer();
    }

    private static Application getApplication(Context context) {
        Application application = null;
        // Only Application and Activity contexts are handled; any other Context, such as a
        // Service, leaves the result null.
        if (context instanceof android.app.Application) {
            // The cast assumes the app's Application class is com.bradarel.app.Application.
            application = (Application) context;
        } else if (context instanceof Activity) {
            application = (Application) ((Activity) context).getApplication();
        }

        return application;
    }
}
