package com.bradarel.ui;

import android.content.Intent;
import android.os.Bundle;

import com.bradarel.api.WebServiceManager;
import com.bradarel.db.ServerDB;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.AccountInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.testing.StartFixture;
import com.bradarel.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The oldest generation's own sign-in on the fixture's server, after the program's: the server as
 * its server-setting screen stores it (db.ServerDB, the main code, WebServiceManager's list) and
 * the REST sign-in through WebServiceManager.login, kept as its login task keeps a success.
 */
final class OldestSession {
    private OldestSession() {
    }

    static ServerInfo server(StartFixture app) {
        Map<String, Object> info = app.server.serverInfo();
        ServerInfo s = new ServerInfo();
        s.setServerId(((Number) info.get("serverId")).intValue());
        s.setServerCode((String) info.get("serverCode"));
        s.setServerName((String) info.get("serverName"));
        s.setWebContext((String) info.get("webContext"));
        s.setLocalIp("127.0.0.1");
        s.setHostname("127.0.0.1");
        s.setRemoteIp("127.0.0.1");
        s.setWebPort(app.server.port());
        return s;
    }

    /** Drops the singletons an earlier test's application made (they would keep its databases). */
    static void fresh(Class<?>... types) {
        for (Class<?> type : types) {
            for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                int m = f.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m) && f.getType() == type) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Signs in; returns the reply (accountID above 0 on success, else the error code). */
    static AccountInfo signIn(StartFixture app, String account, String password) {
        fresh(WebServiceManager.class, ServerDB.class, com.bradarel.db.TalkRemindDao.class, com.bradarel.db.TalkMsgDao.class,
                com.bradarel.db.TalkBizDao.class, com.bradarel.db.UserTreeBizDao.class, com.bradarel.db.InterestNotifyDao.class);
        ServerInfo s = server(app);
        List<ServerInfo> list = new ArrayList<>();
        list.add(s);
        ServerDB.getInstance(app.app).saveList(list);
        PreferencesUtils.updateMainCode(app.app, s.getServerCode());
        WebServiceManager manager = WebServiceManager.getInstance(app.app);
        manager.updateServerList(list);
        final AccountInfo[] reply = new AccountInfo[1];
        manager.login(account, password, "test device", "test-serial", s.getServerCode(),
                new WebServiceManager.WebServiceListener<AccountInfo>() {
                    @Override
                    public void onPost(String code, AccountInfo info) {
                        reply[0] = info;
                    }
                });
        app.waitFor(() -> reply[0] != null, "the oldest generation's sign-in reply");
        AccountInfo info = reply[0];
        if (info.getAccountID() > 0) {
            info.setPassword(password);
            StateManager.setLoginAccount(info, app.app);
            PreferencesUtils.setLoginMsg(false, info.getAccountID(), account, password, app.app);
            // What the push connection's "server online" message sets (MessageHandler).
            StateManager.setVisibleUserId(s.getServerCode(), info.getAccountID(), app.app);
        }
        return info;
    }

    /** The oldest generation's main screen on one module, by the intent its notices build. */
    static Intent mainOn(StartFixture app, int module) {
        Bundle data = new Bundle();
        data.putInt("OpenId", module);
        Intent intent = new Intent();
        intent.setClassName(app.app, "com.bradarel.ui.main.MainActivity");
        intent.putExtra("data", data);
        return intent;
    }
}
