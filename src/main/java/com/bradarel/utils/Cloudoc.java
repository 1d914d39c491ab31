/*
 * Static helpers that stop, sign out and restart the client. clear wipes the cached configuration
 * stores, the SQLite data and the cloudoc directory. stop shuts down the background services and
 * cancels notifications, and exit adds an exit broadcast. loginOffline and loginOut both build on
 * exit and then open LoginActivity; loginOut also clears local data first, keeping the server
 * list. language saves the chosen language, sends the same exit broadcast and relaunches
 * MainActivity in a fresh task. Services are addressed by class-name strings: CoreService and the
 * SyncService start path get action strings through startService, while OpenDocService and the
 * SyncService stop path use stopService.
 */
package com.bradarel.utils;

import android.content.Context;
import android.content.Intent;

import com.bradarel.activity.LoginActivity;
import com.bradarel.activity.MainActivity;
import com.bradarel.cache.AuthConfig;
import com.bradarel.cache.BasicConfig;
import com.bradarel.cache.ChatPreferences;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.cache.ServerConfig;
import com.bradarel.cache.SyncPreferences;

/**
 * <p>描述：Cloudoc操作</p>
 */
public class Cloudoc {

    /**
     * 清除缓存文件
     *
     * @param server 是否删除服务列表
     */
    public static final void clear(Context context, boolean server) {
        // 服务配置信息
        if (server) ServerConfig.clear(context);
        // 客户端认证配置
        AuthConfig.clear(context);
        // 客户端配置
        BasicConfig.clear(context);
        // 聊天配置
        ChatPreferences.clear(context);
        // 同步记录
        SyncPreferences.clear(context);
        // The database is emptied after the preference stores and before the directory is deleted.
        // The server configuration survives unless server is true.
        SQLiteHelper.instance(context).clear();
        // 清空操作
        FileUtils.deleteDIR(FileUtils.cloudoc());
    }

    /**
     * <p>停止服务(停止核心服务)</p>
     *
     * @param context 上下文对象
     * @return 是否停止
     */
    public static boolean stop(Context context) {

        // CoreService is not destroyed directly here: a stop action is delivered through
        // startService, so the service handles its own shutdown when it receives it.
        stopCoreService(context);

        com.bradarel.service.IoService.stop(context);

        stopOpenDocService(context);

        stopSyncService(context);

        NotificationUtils.cancel(context);

        // The result is always true; the individual steps report no failure.
        return true;
    }

    public static void stopCoreService(Context context) {
        // The component is named by a string, so it must match the service class declared for this
        // package exactly.
        Intent service = new Intent().setClassName(context, "com.bradarel.service.CoreService");
        service.setAction("com.bradarel.service.CoreService.action.stop");
        context.startService(service);
    }

    public static void startCoreService(Context context) {
        Intent service = new Intent().setClassName(context, "com.bradarel.service.CoreService");
        service.setAction("com.bradarel.service.CoreService.action.start");
        context.startService(service);
    }

    public static void stopOpenDocService(Context context) {
        // No action is set; stopService asks the system to stop the service outright.
        Intent intent = new Intent().setClassName(context, "com.bradarel.service.OpenDocService");
        context.stopService(intent);
    }

    public static void startSyncService(Context context) {
        Intent load = new Intent().setClassName(context, "com.bradarel.service.SyncService");
        load.setAction("com.bradarel.service.SyncService.action.start");
        context.startService(load);
    }

    public static void stopSyncService(Context context) {
        Intent unload = new Intent().setClassName(context, "com.bradarel.service.SyncService");
        context.stopService(unload);
    }

    /**
     * <p>退出客户端(关闭数据连接)</p>
     *
     * @param context 上下文对象
     * @return 是否退出
     */
    public static boolean exit(Context context) {
        stop(context);
        // The exit broadcast goes out only after the services have been stopped.
        context.sendBroadcast(new Intent("com.bradarel.broadcast.exit"));

        // Always true, whatever the receivers of the broadcast do.
        return true;
    }

    /**
     * <p>以离线模式登陆</p>
     *
     * @param context 参数
     * @return 是否成功
     */
    public static boolean loginOffline(Context context) {
        exit(context);
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is required when the given context is not an Activity, since an activity cannot
        // otherwise be started from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return true;
    }

    /**
     * <p>退出登录(退出客户端,清空参数)</p>
     *
     * @param context 上下文对象
     * @return 是否已退出
     */
    public static boolean loginOut(Context context) {
        exit(context);
        // Passing false keeps the server list while every other cache, the database and the
        // cloudoc directory are removed.
        clear(context, false);
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return true;
    }

    /**
     * <p>切换语言</p>
     *
     * @param language 参数
     * @param context  上下文
     * @return 是否成功
     */
    public static boolean language(String language, Context context) {
        BasicConfig.setLanguage(language, context);
        // Unlike exit, no services are stopped here; only the exit broadcast is sent before the
        // restart.
        context.sendBroadcast(new Intent("com.bradarel.broadcast.exit"));

        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK starts MainActivity in a task whose existing
        // activities are cleared first.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("isLogin", true);
        context.startActivity(intent);

        return true;
    }
}
