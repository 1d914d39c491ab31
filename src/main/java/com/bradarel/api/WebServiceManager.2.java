package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.Logs;
import com.bradarel.model.AccountInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.model.biz.OnlineBizInfo;
import com.bradarel.model.biz.UserBizInfo;
import com.bradarel.model.biz.UserTreeItemBizInfo;
import com.bradarel.utils.ParserUtils;
import com.bradarel.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 方法调用管理类
 */
public class WebServiceManager {

    /**
     * Each action string is prefixed with CLASS_NAME, so it names this manager's broadcasts and
     * also serves as the second half of the task key built by getTaskKey.
     */
    public final static String ACTION_LOGIN = CLASS_NAME + "ACTION_LOGIN";
    public final static String ACTION_CHECKVERSION = CLASS_NAME + "ACTION_CHECKVERSION";
    public final static String ACTION_CLEANDEVICEDONE = CLASS_NAME + "ACTION_CLEANDEVICEDONE";
    public final static String ACTION_GETUSERTREEITEMLIST = CLASS_NAME + "ACTION_GETUSERTREEITEMLIST";
    public final static String ACTION_GETUSERLIST = CLASS_NAME + "ACTION_GETUSERLIST";
    public final static String ACTION_GETONLINELIST = CLASS_NAME + "ACTION_GETONLINELIST";
    public final static String ACTION_SETLANGUAGE = CLASS_NAME + "ACTION_SETLANGUAGE";
    public final static String ACTION_GETMYLASTVISIT = CLASS_NAME + "ACTION_GETMYLASTVISIT";

    Context mContext;
    /**
     * This map holds the in-flight tasks, keyed by server code plus action. A second call with the
     * same code and action replaces the earlier entry, and the earlier task keeps running
     * untracked. Its later remove call then drops the newer task's entry.
     */
    ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;

    /**
     * Every callback has an empty default, so a subclass overrides only the ones it needs. The
     * single-item methods call onPost(code, result), and the list methods call onPost(code, list).
     * The onPost(List) overload is never called from this class.
     */
    public abstract static class WebServiceListener<T> {

        public void onPre() {
        }

        public void onPost(String code, T result) {
        }

        public void onPost(List<T> result) {
        }

        public void onPost(String code, List<T> result) {
        }
    }

    /**
     * The serverId passed to WebServiceImpl.login is 0 here, while verifyVisible passes a real
     * serverId.
     */
    public void login(final String username, final String password, final String deviceName, final String deviceSerialNumber, final String code, final WebServiceListener<AccountInfo> l) {
        AsyncTask<Void, Void, AccountInfo> task = new AsyncTask<Void, Void, AccountInfo>() {

            @Override
            protected void onPreExecute() {
                if (l != null)
                    l.onPre();
                // Here the listener's onPre runs before the prepare broadcast, which is the
                // reverse of checkVersion.
                sendPrepareBroadcast(ACTION_LOGIN, code);
            }

            @Override
            protected AccountInfo doInBackground(Void... arg0) {
                // A failed or empty response is reported as an AccountInfo with account ID -1
                // rather than null. This keeps info.getAccountID() in onPostExecute from throwing.
                AccountInfo accountInfo = new AccountInfo();
                String xml = null;
                try {
                    xml = WebServiceImpl.login(mContext, code, getHost(code), username, password, deviceName, deviceSerialNumber, 0);
                    if (xml != null && xml.length() > 0)
                        accountInfo = ParserUtils.toObjectInfo(AccountInfo.class, xml);
                    else
                        accountInfo.setAccountID(-1);
                } catch (Exception e) {
                    Logs.print(e);
                    accountInfo.setAccountID(-1);
                }
                return accountInfo;
            }

            @Override
            protected void onPostExecute(AccountInfo info) {
                // The task removes its own map entry before notifying anyone. Once callbacks run,
                // the key is free for a new request.
                tasks.remove(getTaskKey(code, ACTION_LOGIN));
                if (l != null)
                    l.onPost(code, info);
                sendPostBroadcast(ACTION_LOGIN, info, code);
                // Language is pushed to the server only after a successful login, which means an
                // account ID above 0. It starts a separate setLanguage task that sends its own
                // broadcasts.
                if (info.getAccountID() > 0) {
                    String language = PreferencesUtils.getLanguage(mContext);
                    setLanguage(language, code);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_LOGIN));
                sendCancelBroadcast(ACTION_LOGIN, code);
            }
        };
        task.execute();
        // The task is registered after execute(), but onPostExecute always runs on a later
        // main-thread turn. The put therefore always happens before the matching remove.
        tasks.put(getTaskKey(code, ACTION_LOGIN), task);
    }

    /**
     * 验证用户可见性，不发送广播，成功后同步语言设置
     */
    public void verifyVisible(final String username, final String password, final String deviceName, final String deviceSerialNumber, final String code, final long serverId, final WebServiceListener<AccountInfo> l) {
        // This task is not put in the tasks map and sends no broadcasts. It cannot be cancelled
        // through this manager, and only the listener learns the result.
        AsyncTask<Void, Void, AccountInfo> task = new AsyncTask<Void, Void, AccountInfo>() {

            @Override
            protected AccountInfo doInBackground(Void... arg0) {
                AccountInfo accountInfo = new AccountInfo();
                String xml = null;
                try {
                    xml = WebServiceImpl.login(mContext, code, getHost(code), username, password, deviceName, deviceSerialNumber, serverId);
                    if (xml != null && xml.length() > 0)
                        accountInfo = ParserUtils.toObjectInfo(AccountInfo.class, xml);
                    else
                        accountInfo.setAccountID(-1);
                } catch (Exception e) {
                    Logs.print(e);
                    accountInfo.setAccountID(-1);
                }
                return accountInfo;
            }

            @Override
            protected void onPostExecute(AccountInfo info) {
                if (l != null)
                    l.onPost(code, info);
                // The language sync matches login: it runs only when the account ID is greater
                // than 0.
                if (info.getAccountID() > 0) {
                    String language = PreferencesUtils.getLanguage(mContext);
                    setLanguage(language, code);
                }
            }
        };
        task.execute();
    }

    public void checkVersion(final String curVersion, final String code, final WebServiceListener<Boolean> l) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_CHECKVERSION, code);
                if (l != null)
                    l.onPre();
            }

            @Override
            protected Boolean doInBackground(Void... arg0) {
                // A non-empty reply is read with Boolean.parseBoolean, so any text other than a
                // case-insensitive "true" gives false. No reply or an exception also gives false.
                boolean result = false;
                String xml = null;
                try {
                    xml = WebServiceImpl.checkVersion(mContext, code, getHost(code), curVersion);
                    if (xml != null && xml.length() > 0) {
                        result = Boolean.parseBoolean(xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                tasks.remove(getTaskKey(code, ACTION_CHECKVERSION));
                // Here the broadcast goes out before the listener is called, the reverse of login.
                sendPostBroadcast(ACTION_CHECKVERSION, result.booleanValue(), code);
                if (l != null)
                    l.onPost(code, result);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_CHECKVERSION));
                sendCancelBroadcast(ACTION_CHECKVERSION, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_CHECKVERSION), task);
    }

    public void cleanDeviceDone(final String deviceSerialNumber, final String code, final WebServiceListener<Integer> l) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_CLEANDEVICEDONE, code);
            }

            @Override
            protected Integer doInBackground(Void... arg0) {
                // The value -2 marks no reply or an exception. Text that is not an integer makes
                // parseInt throw, which is caught and also leaves -2.
                int result = -2;
                String xml = null;
                try {
                    xml = WebServiceImpl.cleanDeviceDone(mContext, code, getHost(code), deviceSerialNumber);
                    if (xml != null && xml.length() > 0) {
                        result = Integer.parseInt(xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                tasks.remove(getTaskKey(code, ACTION_CLEANDEVICEDONE));
                sendPostBroadcast(ACTION_CLEANDEVICEDONE, result.intValue(), code);
                if (l != null)
                    l.onPost(code, result);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_CLEANDEVICEDONE));
                sendCancelBroadcast(ACTION_CLEANDEVICEDONE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_CLEANDEVICEDONE), task);
    }

    public void getUserTreeItemList(final String code, final WebServiceListener<UserTreeItemBizInfo> l) {
        AsyncTask<Void, Void, ArrayList<UserTreeItemBizInfo>> task = new AsyncTask<Void, Void, ArrayList<UserTreeItemBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETUSERTREEITEMLIST, code);
            }

            @Override
            protected ArrayList<UserTreeItemBizInfo> doInBackground(Void... arg0) {
                ArrayList<UserTreeItemBizInfo> list = null;
                String xml = null;
                try {
                    xml = WebServiceImpl.getUserTreeItemList(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        // When verifyXml returns true, the request is sent once more and that
                        // second reply is parsed instead. It is not checked again.
                        if (verifyXml(xml, code))
                            xml = WebServiceImpl.getUserTreeItemList(mContext, code, getHost(code));
                        // A parse result, even an empty list, counts as success. Only null, from
                        // no reply or an exception, leads to the error broadcast.
                        list = ParserUtils.toObjectList(UserTreeItemBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<UserTreeItemBizInfo> list) {
                tasks.remove(getTaskKey(code, ACTION_GETUSERTREEITEMLIST));
                // The listener is called with the list, which may be null, before the success or
                // error broadcast.
                if (l != null)
                    l.onPost(code, list);
                if (list != null) {
                    sendPostBroadcast(ACTION_GETUSERTREEITEMLIST, list, code);
                } else {
                    sendErrorBroadcast(ACTION_GETUSERTREEITEMLIST, code);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETUSERTREEITEMLIST));
                sendCancelBroadcast(ACTION_GETUSERTREEITEMLIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETUSERTREEITEMLIST), task);
    }

    /**
     * 获取用户列表
     */
    @Deprecated
    public void getUserList(final String code) {
        // This task has no listener, so the outcome is reported only by the post, error or cancel
        // broadcast.
        AsyncTask<Void, Void, ArrayList<UserBizInfo>> task = new AsyncTask<Void, Void, ArrayList<UserBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETUSERLIST, code);
            }

            @Override
            protected ArrayList<UserBizInfo> doInBackground(Void... arg0) {
                ArrayList<UserBizInfo> list = null;
                String xml = null;
                try {
                    xml = WebServiceImpl.getUserList(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code))
                            xml = WebServiceImpl.getUserList(mContext, code, getHost(code));
                        list = ParserUtils.toObjectList(UserBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<UserBizInfo> list) {
                tasks.remove(getTaskKey(code, ACTION_GETUSERLIST));
                if (list != null) {
                    sendPostBroadcast(ACTION_GETUSERLIST, list, code);
                } else {
                    sendErrorBroadcast(ACTION_GETUSERLIST, code);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETUSERLIST));
                sendCancelBroadcast(ACTION_GETUSERLIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETUSERLIST), task);
    }

    public void getOnlineList(final String code, final WebServiceListener<OnlineBizInfo> l) {
        AsyncTask<Void, Void, ArrayList<OnlineBizInfo>> task = new AsyncTask<Void, Void, ArrayList<OnlineBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETONLINELIST, code);
            }

            @Override
            protected ArrayList<OnlineBizInfo> doInBackground(Void... arg0) {
                ArrayList<OnlineBizInfo> list = null;
                String xml = null;
                try {
                    xml = WebServiceImpl.getOnlineList(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code))
                            xml = WebServiceImpl.getOnlineList(mContext, code, getHost(code));
                        list = ParserUtils.toObjectList(OnlineBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<OnlineBizInfo> list) {
                tasks.remove(getTaskKey(code, ACTION_GETONLINELIST));
                if (list != null) {
                    sendPostBroadcast(ACTION_GETONLINELIST, list, code);
                } else {
                    sendErrorBroadcast(ACTION_GETONLINELIST, code);
                }
                // Unlike getUserTreeItemList, the listener here is called after the broadcast, and
                // it may receive a null list.
                if (l != null)
                    l.onPost(code, list);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETONLINELIST));
                sendCancelBroadcast(ACTION_GETONLINELIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETONLINELIST), task);
    }

    /**
     * 设置语言
     */
    public void setLanguage(final String language, final String code) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_SETLANGUAGE, code);
            }

            @Override
            protected Integer doInBackground(Void... arg0) {
                // The value -2 is the result when there is no reply, parsing fails or an exception
                // occurs. It is still broadcast as a normal post, not as an error.
                int result = -2;
                String xml = null;
                try {
                    xml = WebServiceImpl.setLanguage(mContext, code, getHost(code), language);
                    if (xml != null && xml.length() > 0) {
                        // A reply that verifyXml flags triggers one repeated request before the
                        // integer is parsed.
                        if (verifyXml(xml, code))
                            xml = WebServiceImpl.setLanguage(mContext, code, getHost(code), language);
                        result = Integer.parseInt(xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                tasks.remove(getTaskKey(code, ACTION_SETLANGUAGE));
                sendPostBroadcast(ACTION_SETLANGUAGE, result.intValue(), code);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_SETLANGUAGE));
                sendCancelBroadcast(ACTION_SETLANGUAGE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_SETLANGUAGE), task);
    }

    /**
     * This task has no listener. A null result, from no reply or an exception, is signalled by the
     * error broadcast.
     */
    public void getMyLastVisit(final String code) {
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETMYLASTVISIT, code);
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params) {
                ArrayList<LogBizInfo> result = null;
                String xml = null;
                try {
                    xml = WebServiceImpl.getMyLastVisit(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code))
                            xml = WebServiceImpl.getMyLastVisit(mContext, code, getHost(code));
                        result = ParserUtils.toObjectList(LogBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<LogBizInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETMYLASTVISIT));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETMYLASTVISIT, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETMYLASTVISIT, code);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETMYLASTVISIT));
                sendCancelBroadcast(ACTION_GETMYLASTVISIT, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETMYLASTVISIT), task);
    }
}
