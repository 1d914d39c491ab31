package com.bradarel.api;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.AccountInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.ParserUtils;
import com.bradarel.utils.PreferencesUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.bradarel.cache.Logs;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.model.biz.OnlineBizInfo;
import com.bradarel.model.biz.UserBizInfo;
import com.bradarel.model.biz.UserTreeItemBizInfo;
import java.util.Collections;
import java.util.Comparator;
import com.bradarel.model.DocLogInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizFileInfo;
import com.bradarel.model.biz.TalkBizFolderInfo;
import com.bradarel.model.TalkMsgInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.RecycleBizInfo;
import com.bradarel.model.biz.ShareBizInfo;
import com.bradarel.model.DocVersionInfo;
import com.bradarel.model.biz.EditLockBizInfo;

public class WebServiceManager {
	/**
	 * Used as the prefix of every ACTION_ string, so each action begins with this class's fully
	 * qualified name followed directly by the suffix, with no separator, e.g. the class name
	 * immediately followed by ACTION_LOGIN.
	 */
	public static final String CLASS_NAME = WebServiceManager.class.getName();
	
	/**
	 * Intent extra keys shared by every broadcast. KEY_CODE holds the server code (null or "" for
	 * the merged multi-server calls), KEY_STEP holds one of the STEP_ values, and KEY_RESULT holds
	 * the payload, which is present only on STEP_END.
	 */
	public static final String KEY_CODE = "code";
	public static final String KEY_STEP = "step";
	public static final String KEY_RESULT = "result";
	
	/**
	 * Values put under KEY_STEP: PREPARE from onPreExecute, END from onPostExecute with a result,
	 * CANCEL from onCancelled, and ERROR from onPostExecute when a parsed object or list came back
	 * null.
	 */
	public static final int STEP_PREPARE = 1;
	public static final int STEP_END = 2;
	public static final int STEP_CANCEL = 3;
	public static final int STEP_ERROR = 4;
	
	/**
	 * Session actions: ACTION_LOGIN carries the parsed AccountInfo on STEP_END,
	 * ACTION_CHECKVERSION a boolean, and ACTION_CLEANDEVICEDONE an int that is -2 when no number
	 * could be read.
	 */
	public static final String ACTION_LOGIN = CLASS_NAME + "ACTION_LOGIN";
	public static final String ACTION_CHECKVERSION = CLASS_NAME + "ACTION_CHECKVERSION";
	public static final String ACTION_CLEANDEVICEDONE = CLASS_NAME + "ACTION_CLEANDEVICEDONE";
	
	/**
	 * Directory actions. The tree-item, user and online calls each put a list under KEY_RESULT on
	 * STEP_END. ACTION_SETLANGUAGE carries the server's int reply, or -2.
	 */
	public static final String ACTION_GETUSERTREEITEMLIST = CLASS_NAME + "ACTION_GETUSERTREEITEMLIST";
	public static final String ACTION_GETUSERLIST = CLASS_NAME + "ACTION_GETUSERLIST";
	public static final String ACTION_GETONLINELIST = CLASS_NAME + "ACTION_GETONLINELIST";
	public static final String ACTION_SETLANGUAGE = CLASS_NAME + "ACTION_SETLANGUAGE";
	
	/**
	 * ACTION_GETMYLASTVISIT has two senders: the per-server getMyLastVisit, whose broadcasts carry
	 * the server code, and the merged one, whose broadcasts carry a null code.
	 */
	public static final String ACTION_GETMYLASTVISIT = CLASS_NAME + "ACTION_GETMYLASTVISIT";
	/**
	 * ACTION_GETLOGLISTALL has four senders. The per-server getLogListAll sends the server code.
	 * The merged getLogListAll, getLogListAllInServer and getLogListOnlineInServer all send a null
	 * code, so the intent alone does not tell those three apart.
	 */
	public static final String ACTION_GETLOGLISTALL = CLASS_NAME + "ACTION_GETLOGLISTALL";
	public static final String ACTION_GETLOGLISTUSER = CLASS_NAME + "ACTION_GETLOGLISTUSER";
	public static final String ACTION_GETLOGLISTGROUP = CLASS_NAME + "ACTION_GETLOGLISTGROUP";
	/**
	 * The file and folder log actions each carry a DocLogInfo list for one file or folder id,
	 * fetched with the position and rows the caller passed.
	 */
	public static final String ACTION_GETFILELOGLISTFROM = CLASS_NAME + "ACTION_GETFILELOGLISTFROM";
	public static final String ACTION_GETFOLDERLOGLISTFROM = CLASS_NAME + "ACTION_GETFOLDERLOGLISTFROM";
	
	/**
	 * Workshop actions. Add, setup, quit, rename and delete each broadcast the server's int reply,
	 * or -2 when the reply was empty, non-numeric or the call threw.
	 */
	public static final String ACTION_ADDWORKSHOP = CLASS_NAME + "ACTION_ADDWORKSHOP";
	public static final String ACTION_SETUPWORKSHOP = CLASS_NAME + "ACTION_SETUPWORKSHOP";
	public static final String ACTION_QUITWORKSHOP = CLASS_NAME + "ACTION_QUITWORKSHOP";
	public static final String ACTION_CHANGEWORKSHOPNAME = CLASS_NAME + "ACTION_CHANGEWORKSHOPNAME";
	public static final String ACTION_DELWORKSHOP = CLASS_NAME + "ACTION_DELWORKSHOP";
	/**
	 * Both carry a single TalkBizInfo. Only the by-talk-id call passes its result through
	 * talkBizHandle before sending it.
	 */
	public static final String ACTION_GETTALKBYUSERID = CLASS_NAME + "ACTION_GETTALKBYUSERID";
	public static final String ACTION_GETTALKBYTALKID = CLASS_NAME + "ACTION_GETTALKBYTALKID";
	
	/**
	 * Workshop content actions: the list and message fetches carry lists, and the add calls carry
	 * an int. For ACTION_ADDTALKFILE and ACTION_ADDTALKIMAGE that int is the low 32 bits of a long
	 * reply.
	 */
	public static final String ACTION_GETWORKSHOPLIST = CLASS_NAME + "ACTION_GETWORKSHOPLIST";
	public static final String ACTION_GETMSGLISTBEFORE = CLASS_NAME + "ACTION_GETMSGLISTBEFORE";
	public static final String ACTION_GETMSGLISTAFTER = CLASS_NAME + "ACTION_GETMSGLISTAFTER";
	public static final String ACTION_ADDTALKMSG = CLASS_NAME + "ACTION_ADDTALKMSG";
	public static final String ACTION_ADDCITEFILE = CLASS_NAME + "ACTION_ADDCITEFILE";
	public static final String ACTION_ADDCITEFOLDER = CLASS_NAME + "ACTION_ADDCITEFOLDER";
	public static final String ACTION_ADDTALKFILE = CLASS_NAME + "ACTION_ADDTALKFILE";
	public static final String ACTION_ADDTALKIMAGE = CLASS_NAME + "ACTION_ADDTALKIMAGE";
	
	/**
	 * Share, listing and info actions. The merged getFavoriteList sends ACTION_GETFAVORITELIST
	 * with an empty-string code, not null.
	 */
	public static final String ACTION_GETFILESHARELIST = CLASS_NAME + "ACTION_GETFILESHARELIST";
	public static final String ACTION_GETFOLDERSHARELIST = CLASS_NAME + "ACTION_GETFOLDERSHARELIST";
	public static final String ACTION_GETSHAREUSERFOLDERINFO = CLASS_NAME + "ACTION_GETSHAREUSERFOLDERINFO";
	public static final String ACTION_GETCONFLICTLIST = CLASS_NAME + "ACTION_GETCONFLICTLIST";
	public static final String ACTION_GETSUBITEMLIST = CLASS_NAME + "ACTION_GETSUBITEMLIST";
	public static final String ACTION_GETSHARELIST = CLASS_NAME + "ACTION_GETSHARELIST";
	public static final String ACTION_GETFAVORITELIST = CLASS_NAME + "ACTION_GETFAVORITELIST";
	public static final String ACTION_GETINTERESTLIST = CLASS_NAME + "ACTION_GETINTERESTLIST";
	public static final String ACTION_GETRECYCLELIST = CLASS_NAME + "ACTION_GETRECYCLELIST";
	public static final String ACTION_GETFOLDERINFO = CLASS_NAME + "ACTION_GETFOLDERINFO";
	public static final String ACTION_GETFILEINFO = CLASS_NAME + "ACTION_GETFILEINFO";
	public static final String ACTION_GETFILEVERSIONLIST = CLASS_NAME + "ACTION_GETFILEVERSIONLIST";
	public static final String ACTION_GETUPLOADLIST = CLASS_NAME + "ACTION_GETUPLOADLIST";
	public static final String ACTION_GETINFOLIST = CLASS_NAME + "ACTION_GETINFOLIST";
	
	/**
	 * File operation actions. The copy, move, delete, restore and complete-delete calls take a
	 * list of ids, yet each sends one int that stands for the whole batch, following the rule
	 * traced in their doInBackground.
	 */
	public static final String ACTION_SOLVECONFLICT = CLASS_NAME + "ACTION_SOLVECONFLICT";
	public static final String ACTION_CLEANRECYCLE = CLASS_NAME + "ACTION_CLEANRECYCLE";
	public static final String ACTION_COPYFILE = CLASS_NAME + "ACTION_COPYFILE";
	public static final String ACTION_MOVEFILE = CLASS_NAME + "ACTION_MOVEFILE";
	public static final String ACTION_RENAMEFILE = CLASS_NAME + "ACTION_RENAMEFILE";
	public static final String ACTION_DELETEFILE = CLASS_NAME + "ACTION_DELETEFILE";
	public static final String ACTION_RESTOREFILE = CLASS_NAME + "ACTION_RESTOREFILE";
	public static final String ACTION_COMPLETEDELETEFILE = CLASS_NAME + "ACTION_COMPLETEDELETEFILE";
	
	/**
	 * The talk-file copy and pre-upload actions each carry the int reply of a single request, or
	 * -2.
	 */
	public static final String ACTION_COPYTALKFILE = CLASS_NAME + "ACTION_COPYTALKFILE";
	public static final String ACTION_PREPAREFILEUPLOAD = CLASS_NAME + "ACTION_PREPAREFILEUPLOAD";
	
	/**
	 * Folder actions. ACTION_RESTOREFOLDER and ACTION_COMPLETEDELETEFOLDER are sent with the
	 * argument named type in the code slot, because those methods use type as the server code.
	 */
	public static final String ACTION_ADDFOLDER = CLASS_NAME + "ACTION_ADDFOLDER";
	public static final String ACTION_COPYFOLDER = CLASS_NAME + "ACTION_COPYFOLDER";
	public static final String ACTION_MOVEFOLDER = CLASS_NAME + "ACTION_MOVEFOLDER";
	public static final String ACTION_RENAMEFOLDER = CLASS_NAME + "ACTION_RENAMEFOLDER";
	public static final String ACTION_DELETEFOLDER = CLASS_NAME + "ACTION_DELETEFOLDER";
	public static final String ACTION_RESTOREFOLDER = CLASS_NAME + "ACTION_RESTOREFOLDER";
	public static final String ACTION_COMPLETEDELETEFOLDER = CLASS_NAME + "ACTION_COMPLETEDELETEFOLDER";
	
	/**
	 * Share-setting actions, each carrying the int reply of one request, or -2.
	 */
	public static final String ACTION_SETFILESHARE = CLASS_NAME + "ACTION_SETFILESHARE";
	public static final String ACTION_SETFOLDERSHARE = CLASS_NAME + "ACTION_SETFOLDERSHARE";
	
	/**
	 * Favorite and interest actions. Each broadcast carries one int for a whole id list, following
	 * the same batch rule as the file operations.
	 */
	public static final String ACTION_ADDFILEFAVORITE = CLASS_NAME + "ACTION_ADDFILEFAVORITE";
	public static final String ACTION_ADDFOLDERFAVORITE = CLASS_NAME + "ACTION_ADDFOLDERFAVORITE";
	public static final String ACTION_DELFILEFAVORITE = CLASS_NAME + "ACTION_DELFILEFAVORITE";
	public static final String ACTION_DELFOLDERFAVORITE = CLASS_NAME + "ACTION_DELFOLDERFAVORITE";
	
	public static final String ACTION_ADDFILEINTEREST = CLASS_NAME + "ACTION_ADDFILEINTEREST";
	public static final String ACTION_ADDFOLDERINTEREST = CLASS_NAME + "ACTION_ADDFOLDERINTEREST";
	public static final String ACTION_DELFILEINTEREST = CLASS_NAME + "ACTION_DELFILEINTEREST";
	public static final String ACTION_DELFOLDERINTEREST = CLASS_NAME + "ACTION_DELFOLDERINTEREST";
	
	/**
	 * ACTION_LOCKFILE carries the parsed EditLockBizInfo on STEP_END, even when it is null.
	 * ACTION_UNLOCKFILE carries an int.
	 */
	public static final String ACTION_LOCKFILE = CLASS_NAME + "ACTION_LOCKFILE";
	public static final String ACTION_UNLOCKFILE = CLASS_NAME + "ACTION_UNLOCKFILE";
	
	/**
	 * Lazily created shared instance; getInstance creates and returns it.
	 */
	static WebServiceManager manager;

	/**
	 * Tracked running tasks, keyed by getTaskKey(code, action), e.g. "s1:" followed by the action
	 * string. Each task removes that key again in onPostExecute or onCancelled.
	 */
	ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;
	/**
	 * Known servers keyed by server code. getHost looks a code up here to build the request URL,
	 * the merged calls iterate its values, and talkBizHandle searches it by numeric id.
	 */
	ConcurrentHashMap<String, ServerInfo> serverList;

	/**
	 * Context passed to the first getInstance call. It is kept for the life of the instance and
	 * used for every broadcast and for each WebServiceImpl, preferences and state call.
	 */
	Context mContext;

	private WebServiceManager(Context context) {
		mContext = context;
		tasks = new ConcurrentHashMap<String, AsyncTask<?, ?, ?>>();
		serverList = new ConcurrentHashMap<String, ServerInfo>();
		// Fills serverList from HostUtils before the instance is returned, so the first request
		// after creation can already resolve its server code.
		updateServerList(context);
	}

	/**
	 * Double-checked creation. The first caller's Context becomes mContext; later calls ignore
	 * their argument and return the same instance.
	 */
	public static WebServiceManager getInstance(Context context) {
		if (manager == null) {
			synchronized (WebServiceManager.class) {
				// Checked again inside the lock because another thread may have created the
				// instance between the outer check and entering the monitor.
				if (manager == null) {
					manager = new WebServiceManager(context);
				}
			}
		}

		return manager;
	}

	public synchronized void cancel(String action, String code) {
		// Builds the same "code:action" key the starters use. This method takes (action, code),
		// while getTaskKey takes (code, action).
		String taskKey = getTaskKey(code, action);
		AsyncTask<?, ?, ?> task = tasks.get(taskKey);
		// cancel(true) may interrupt the worker thread. AsyncTask then runs onCancelled instead of
		// onPostExecute, which removes the key and sends STEP_CANCEL. Tasks never put in the map,
		// such as verifyVisible or the merged list calls, cannot be reached here.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}

	/**
	 * Returns the live map itself, so callers see every later updateServerList change and their
	 * own edits change it directly.
	 */
	public synchronized ConcurrentHashMap<String, ServerInfo> getServerList() {
		return serverList;
	}

	public synchronized void updateServerList(Context context) {
		// Rebuilds the map from HostUtils. When two entries share a server code, the later one in
		// the list overwrites the earlier.
		serverList.clear();
		List<ServerInfo> list = HostUtils.getServerList(context);
		for (ServerInfo info : list) {
			serverList.put(info.getServerCode(), info);
		}
		
	}

	/**
	 * Same rebuild from a caller-supplied list. An empty list leaves serverList empty, after which
	 * getHost passes a null ServerInfo to HostUtils for every code.
	 */
	public synchronized void updateServerList(List<ServerInfo> list) {
		serverList.clear();
		for (ServerInfo info : list) {
			serverList.put(info.getServerCode(), info);
		}
	}
	
	/**
	 * Direct lookup by server code; returns null for a code not in the map.
	 */
	private ServerInfo getServerInfo(String code) {
		ServerInfo info = null;
		if (serverList != null) {
			info = serverList.get(code);
		}
		return info;
	}
	
	/**
	 * Linear scan by numeric server id that returns the first match in the map's iteration order,
	 * or null. When two servers share an id, which one comes back is not defined.
	 */
	private ServerInfo getServerInfo(long id) {
		ServerInfo info = null;
		if(serverList != null) {
			Iterator<Map.Entry<String, ServerInfo>> iterator = serverList.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, ServerInfo> next = iterator.next();
				// Compares the long id against each server's getServerId; used by talkBizHandle to
				// find the server an attachment belongs to.
				if(id == next.getValue().getServerId()) {
					info = next.getValue();
					break;
				}
			}
		}
		return info;
	}

	/**
	 * The prepare, cancel and error intents carry only the code and the step. They have no result
	 * extra and no package restriction.
	 */
	private void sendPrepareBroadcast(String action, String code) {
		Intent prepare = new Intent(action);
		prepare.putExtra(KEY_CODE, code);
		prepare.putExtra(KEY_STEP, STEP_PREPARE);
		mContext.sendBroadcast(prepare);
	}

	private void sendCancelBroadcast(String action, String code) {
		Intent cancel = new Intent(action);
		cancel.putExtra(KEY_CODE, code);
		cancel.putExtra(KEY_STEP, STEP_CANCEL);
		mContext.sendBroadcast(cancel);
	}

	private void sendErrorBroadcast(String action, String code) {
		Intent error = new Intent(action);
		error.putExtra(KEY_CODE, code);
		error.putExtra(KEY_STEP, STEP_ERROR);
		mContext.sendBroadcast(error);
	}

	void sendPostBroadcast(String action, Serializable result, String code) {
		Intent end = new Intent(action);
		// setPackage limits delivery to receivers inside this app's own package.
		end.setPackage(mContext.getPackageName());
		end.putExtra(KEY_CODE, code);
		end.putExtra(KEY_STEP, STEP_END);
		// Lists of model objects also arrive through this overload: an ArrayList of a concrete
		// type does not match ArrayList<Parcelable>, and ArrayList is Serializable.
		end.putExtra(KEY_RESULT, result);
		mContext.sendBroadcast(end);
	}

	/**
	 * Chosen for a result whose static type is Parcelable. Like the Serializable overload, it
	 * restricts delivery to this app's package.
	 */
	void sendPostBroadcast(String action, Parcelable result, String code) {
		Intent end = new Intent(action);
		end.setPackage(mContext.getPackageName());
		end.putExtra(KEY_CODE, code);
		end.putExtra(KEY_STEP, STEP_END);
		end.putExtra(KEY_RESULT, result);
		mContext.sendBroadcast(end);
	}

	/**
	 * Matches only an argument whose static type is exactly ArrayList<Parcelable>; the list is
	 * stored with putParcelableArrayListExtra.
	 */
	void sendPostBroadcast(String action, ArrayList<Parcelable> result, String code) {
		Intent end = new Intent(action);
		end.putExtra(KEY_CODE, code);
		end.putExtra(KEY_STEP, STEP_END);
		end.putParcelableArrayListExtra(KEY_RESULT, result);
		mContext.sendBroadcast(end);
	}

	/**
	 * Boolean result overload, used by checkVersion.
	 */
	void sendPostBroadcast(String action, boolean result, String code) {
		Intent end = new Intent(action);
		end.putExtra(KEY_CODE, code);
		end.putExtra(KEY_STEP, STEP_END);
		end.putExtra(KEY_RESULT, result);
		mContext.sendBroadcast(end);
	}

	/**
	 * Int result overload, used by every numeric call. The Long results of addTalkFile and
	 * addTalkImage are narrowed with intValue before they reach here.
	 */
	void sendPostBroadcast(String action, int result, String code) {
		Intent end = new Intent(action);
		end.putExtra(KEY_STEP, STEP_END);
		end.putExtra(KEY_CODE, code);
		end.putExtra(KEY_RESULT, result);
		mContext.sendBroadcast(end);
	}
	
	// A response wrapped in <script> tags triggers a fresh login; returns true once that login succeeded.
	private boolean verifyXml(String xml, String code) throws Exception {
		// Only a reply that both starts with <script> and ends with </script> leads to a login.
		// Any other reply makes this return false at once, with no extra request.
		boolean pass = xml.startsWith("<script>") && xml.endsWith("</script>");
		if (pass) {
			// Credentials and device identity come from stored state, not from the failed request,
			// so the login uses whatever LoginedUser last saved.
			String username = LoginedUser.getLoginName(mContext);
			String password = LoginedUser.getLoginPassword(mContext);
			String deviceName = AppUtils.getDeviceName();
			String deviceSerialNumber = AppUtils.getSerialNumber(mContext);
			// When code equals the stored main server code, the last login argument is 0. For
			// every other server it is the main id that StateManager keeps.
			long mainId = code.equals(PreferencesUtils.getMainCode(mContext)) ? 0l : StateManager.getMainId(mContext);
			
			// Runs synchronously on the caller's thread. That is a doInBackground thread for every
			// caller here except the synchronous getFileInfo path and the _NoAsync methods.
			String result = WebServiceImpl.login(mContext, code, getHost(code),
									 username, password,deviceName,deviceSerialNumber, mainId);
			
			// An empty login reply falls through to false, and the caller then parses its original
			// script-wrapped reply as it stands.
			if(result != null && result.length() > 0) {
				AccountInfo info = ParserUtils.toObjectInfo(AccountInfo.class, result);
				// A positive account id is the success test, the same test login and verifyVisible
				// apply, where -1 marks a failed login.
				if(info.getAccountID() > 0) {
					String language = PreferencesUtils.getLanguage(mContext);
					// setLanguage starts its own AsyncTask and returns at once, so the caller's
					// retry does not wait for the language update to finish.
					setLanguage(language, code);
					return true;
				}
			}
		}

		return false;
	}
	
	private String getTaskKey(String code, String action) {
		// Joins code, a colon and the action. A null code appends the text "null", so ("s1",
		// ACTION_LOGIN) gives "s1:" followed by the action string, and a null code gives "null:"
		// followed by it.
		return new StringBuilder().append(code).append(":").append(action)
				.toString();
	}
	
	private String getHost(String code) {
		// Reads the map directly, so an unknown code passes a null ServerInfo to
		// HostUtils.getWebServiceURL.
		ServerInfo serverInfo = serverList.get(code);
		return HostUtils.getWebServiceURL(serverInfo, mContext);
	}


	/**
	 * 方法调用管理类
	 */
    public void login(final String username, final String password, final String deviceName, final String deviceSerialNumber, final String code, final WebServiceListener<AccountInfo> l) {
        // Sends the credentials given by the caller, not the stored ones. There is no verifyXml
        // step because this reply is the login itself.
        AsyncTask<Void, Void, AccountInfo> task = new AsyncTask<Void, Void, AccountInfo>() {

            @Override
            protected void onPreExecute() {
                // The listener hears onPre before the prepare broadcast goes out; checkVersion
                // uses the opposite order.
                if (l != null)
                    l.onPre();
                sendPrepareBroadcast(ACTION_LOGIN, code);
            }

            @Override
            protected AccountInfo doInBackground(Void... params) {
                AccountInfo accountInfo = new AccountInfo();
                String xml = null;
                try {
                    // The last argument 0 is the same value verifyXml passes for the main server.
                    xml = WebServiceImpl.login(mContext, code, getHost(code), username, password, deviceName, deviceSerialNumber, 0);
                    // A non-empty reply is parsed as it is. An empty reply, or any exception
                    // below, leaves a fresh AccountInfo whose account id is set to -1.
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
                // The key is removed before anyone is notified, so a listener that calls cancel
                // for login during onPost finds no entry.
                tasks.remove(getTaskKey(code, ACTION_LOGIN));
                if (l != null)
                    l.onPost(code, info);
                sendPostBroadcast(ACTION_LOGIN, info, code);
                // Only a positive account id counts as logged in. The stored language is then sent
                // to the server through setLanguage, which reports on ACTION_SETLANGUAGE.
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
        // AsyncTask requires execute on the main thread. There it runs onPreExecute synchronously
        // and posts onPostExecute back to the same thread, so the put below happens before the
        // task can remove its key.
        task.execute();
        // Stored after execute. A second login for the same code replaces this reference, so
        // cancel then reaches only the newer task.
        tasks.put(getTaskKey(code, ACTION_LOGIN), task);
    }

    /**
     * 验证用户可见性，不发送广播，成功后同步语言设置
     */
    public void verifyVisible(final String username, final String password, final String deviceName, final String deviceSerialNumber, final String code, final long serverId, final WebServiceListener<AccountInfo> l) {
        // Has no onPreExecute, no broadcasts and no entry in tasks, so the result reaches only the
        // listener and cancel cannot stop the task.
        AsyncTask<Void, Void, AccountInfo> task = new AsyncTask<Void, Void, AccountInfo>() {

            @Override
            protected AccountInfo doInBackground(Void... params) {
                AccountInfo accountInfo = new AccountInfo();
                String xml = null;
                try {
                    // serverId goes in the position where login passes 0 and verifyXml passes the
                    // main id.
                    xml = WebServiceImpl.login(mContext, code, getHost(code), username, password, deviceName, deviceSerialNumber, serverId);
                    // Same failure rule as login: an empty reply or an exception gives an
                    // AccountInfo with account id -1.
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
                // On a positive account id the stored language is pushed to that server, as login
                // does.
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
                // Broadcast first, then the listener, the reverse of the order in login.
                sendPrepareBroadcast(ACTION_CHECKVERSION, code);
                if (l != null)
                    l.onPre();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                String xml = null;
                try {
                    // There is no verifyXml step, so a script-wrapped reply is parsed as it stands
                    // and yields false.
                    xml = WebServiceImpl.checkVersion(mContext, code, getHost(code), curVersion);
                    if (xml != null && xml.length() > 0) {
                        // parseBoolean is true only for the text true in any letter case. Every
                        // other reply, an empty reply and an exception all leave false, so false
                        // also covers a failed request.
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
                // Unboxing is fine here because doInBackground always returns a boxed primitive,
                // never null.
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
        // The listener never receives onPre; it only gets onPost with the Integer result.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_CLEANDEVICEDONE, code);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // -2 marks an empty reply or any exception, including a NumberFormatException from
                // a reply that is not a number.
                int result = -2;
                String xml = null;
                try {
                    // No verifyXml step; the reply goes straight to parseInt.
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
            protected ArrayList<UserTreeItemBizInfo> doInBackground(Void... params) {
                // Stays null on an empty reply or an exception, which onPostExecute turns into a
                // STEP_ERROR broadcast.
                ArrayList<UserTreeItemBizInfo> list = null;
                String xml = null;
                try {
                    xml = WebServiceImpl.getUserTreeItemList(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        // On a script-wrapped reply verifyXml logs in again. If that works the
                        // same request is sent once more; otherwise the first reply is parsed as
                        // it is.
                        if (verifyXml(xml, code))
                            xml = WebServiceImpl.getUserTreeItemList(mContext, code, getHost(code));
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
                // A list argument selects onPost(String, List<T>), so the listener must override
                // that overload to see the data. It is called even when the list is null.
                if (l != null)
                    l.onPost(code, list);
                if (list != null) {
                    // Resolves to the Serializable overload, because the static type is
                    // ArrayList<UserTreeItemBizInfo>, not ArrayList<Parcelable>.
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
        // Reports only by broadcast; it takes no listener.
        AsyncTask<Void, Void, ArrayList<UserBizInfo>> task = new AsyncTask<Void, Void, ArrayList<UserBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETUSERLIST, code);
            }

            @Override
            protected ArrayList<UserBizInfo> doInBackground(Void... params) {
                ArrayList<UserBizInfo> list = null;
                String xml = null;
                try {
                    xml = WebServiceImpl.getUserList(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        // Same one-time re-login and retry as the other list calls.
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

            // No listener onPre here; the listener only gets onPost.
            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETONLINELIST, code);
            }

            @Override
            protected ArrayList<OnlineBizInfo> doInBackground(Void... params) {
                ArrayList<OnlineBizInfo> list = null;
                String xml = null;
                try {
                    xml = WebServiceImpl.getOnlineList(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code))
                            xml = WebServiceImpl.getOnlineList(mContext, code, getHost(code));
                        // A null list from the parser or an exception leaves list null, which
                        // onPostExecute reports as STEP_ERROR.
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
                // Broadcast first, listener second, the reverse of getUserTreeItemList.
                if (list != null) {
                    sendPostBroadcast(ACTION_GETONLINELIST, list, code);
                } else {
                    sendErrorBroadcast(ACTION_GETONLINELIST, code);
                }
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
        // Result goes only to ACTION_SETLANGUAGE; there is no listener. login, verifyVisible and
        // verifyXml also start this task after a successful login.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_SETLANGUAGE, code);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int result = -2;
                String xml = null;
                try {
                    xml = WebServiceImpl.setLanguage(mContext, code, getHost(code), language);
                    if (xml != null && xml.length() > 0) {
                        // A script-wrapped reply here goes back into verifyXml, whose successful
                        // login starts another setLanguage task of its own.
                        if (verifyXml(xml, code))
                            xml = WebServiceImpl.setLanguage(mContext, code, getHost(code), language);
                        // parseInt throws on a non-numeric reply, so result stays -2 through the
                        // catch.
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

    public void getMyLastVisit(final String code) {
        // Per-server variant: tracked under the code and reported only by broadcast.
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
                        // Same single re-login and retry as the other per-server reads.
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

    /***
     *       获取日志列表之前访问信息.
     */
    public void getMyLastVisit(final WebServiceListener<LogBizInfo> l) {
        // Merged variant over all servers. It is not stored in tasks, so cancel cannot reach it,
        // and every broadcast it sends carries a null code.
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override
            protected void onPreExecute() {
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params) {
                // Created before the try, so doInBackground never returns null. An exception
                // during the loop returns the items gathered before it, unsorted, because the sort
                // is then skipped.
                final ArrayList<LogBizInfo> list = new ArrayList<LogBizInfo>();
                try {
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet())
                    {
                        // host here is the server code, the same key serverList and getHost use.
                        String host = map.getValue().getServerCode();
                        int uId = StateManager.getVisibleUserId(host, mContext);
                        // Servers without a positive visible user id are skipped and get no
                        // request.
                        if (uId > 0)
                        {
                            String xml = WebServiceImpl.getMyLastVisit(mContext, host, getHost(host));
                            if (xml != null && xml.length() > 0)
                            {
                                // Re-login and retry happen per server, with that server's own
                                // code.
                                if (verifyXml(xml, host)) {
                                    xml = WebServiceImpl.getMyLastVisit(mContext, host, getHost(host));
                                }

                                List<LogBizInfo> tempList = ParserUtils.toObjectList(LogBizInfo.class, xml);

                                for (LogBizInfo info:tempList) {
                                    // Tags each item with the numeric id of the server it came
                                    // from, since the merged list mixes servers.
                                    info.setServerId(map.getValue().getServerId());
                                    String path = map.getValue().getServerName() + "/" + info.getPathString();
                                    info.setPathString(path);
                                }
                                list.addAll(tempList);
                            }
                        }
                    }

                    // 按时间排序
                    Collections.sort(list, new Comparator<LogBizInfo>() {
                        // Sorts newest first. lhs at 200 and rhs at 100 fail the test and return
                        // -1, so lhs comes first; lhs at 100 and rhs at 200 return 1; equal times
                        // return 0. A pair with a null time on either side returns -1.
                        @Override public int compare(LogBizInfo lhs, LogBizInfo rhs) {
                            if (lhs.getOperateTime() != null && rhs.getOperateTime() != null
                                    && rhs.getOperateTime().getTime() >= lhs.getOperateTime().getTime()) {
                                return lhs.getOperateTime().getTime() == rhs.getOperateTime().getTime() ? 0 : 1;
                            } else {
                                return -1;
                            }
                        }
                    });

                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<LogBizInfo> result) {
                if (result != null) {
                    // code is null, so KEY_CODE holds null in this broadcast.
                    sendPostBroadcast(ACTION_GETMYLASTVISIT, result, null);
                } else {
                    sendErrorBroadcast(ACTION_GETMYLASTVISIT, null);
                }
                if (l != null) {
                    // The single-argument onPost(List<T>) is the overload the merged calls use;
                    // the per-server calls use the two-argument forms.
                    l.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {
                // No task key to remove, since this task was never put in the map.
                sendCancelBroadcast(ACTION_GETMYLASTVISIT, null);
            }
        };
        task.execute();
    }

    /***
     *       获取日志列表全部.
     */
    public void getLogListAll(final String host, final int operateType)
    {
        // Per-server log list, tracked under host, which is a server code. It reports only by
        // broadcast.
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETLOGLISTALL, host);
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                ArrayList<LogBizInfo> list = null;
                try
                {
                    // operateType is passed unchanged on both attempts.
                    String xml = WebServiceImpl.getLogListAll(mContext, host, operateType, getHost(host));
                    if (xml != null && xml.length() > 0)
                    {
                        // Re-login uses host as the server code.
                        if (verifyXml(xml, host)) {
                            xml = WebServiceImpl.getLogListAll(mContext, host, operateType, getHost(host));
                        }

                        list = ParserUtils.toObjectList(LogBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                // Removes the key built from host, the same key the put after execute used.
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTALL));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETLOGLISTALL, result, host);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTALL, host);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTALL));
                sendCancelBroadcast(ACTION_GETLOGLISTALL, host);
            }
        };
        task.execute();

        tasks.put(getTaskKey(host, ACTION_GETLOGLISTALL), task);
    }

    /***
     *       获取日志列表全部.
     */
    public void getLogListAll(final int operateType, final WebServiceListener<LogBizInfo> l) {
        // Merged over every server with a visible user, built like the merged getMyLastVisit but
        // filtered by operateType.
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                // Prepare is sent with a null code, before the listener's onPre.
                sendPrepareBroadcast(ACTION_GETLOGLISTALL, null);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                // Never null on return; an exception part-way returns what earlier servers had
                // added, unsorted.
                final ArrayList<LogBizInfo> list = new ArrayList<LogBizInfo>();
                try
                {
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet())
                    {
                        ServerInfo serverInfo = map.getValue();
                        // Only servers with a positive visible user id are queried.
                        int uId = StateManager.getVisibleUserId(serverInfo.getServerCode(), mContext);
                        if (uId > 0)
                        {
                            // Each query uses the server's code for both the request and getHost.
                            String xml = WebServiceImpl.getLogListAll(mContext, serverInfo.getServerCode(), operateType, getHost(serverInfo.getServerCode()));
                            if (xml != null && xml.length() > 0)
                            {
                                // A script-wrapped reply triggers a re-login for that server only,
                                // then one retry.
                                if (verifyXml(xml, serverInfo.getServerCode())) {
                                    xml = WebServiceImpl.getLogListAll(mContext, serverInfo.getServerCode(), operateType, getHost(serverInfo.getServerCode()));
                                }

                                ArrayList<LogBizInfo> tempList = ParserUtils.toObjectList(LogBizInfo.class, xml);

                                for (LogBizInfo info:tempList) {
                                    // Tags each item with its source server's numeric id.
                                    info.setServerId(map.getValue().getServerId());
                                    // Same server-name prefix as in the merged getMyLastVisit.
                                    String path = map.getValue().getServerName() + "/" + info.getPathString();
                                    info.setPathString(path);
                                }
                                list.addAll(tempList);
                            }
                        }
                    }

                    // 按时间排序
                    Collections.sort(list, new Comparator<LogBizInfo>() {
                        // Same newest-first order as the merged getMyLastVisit, with the same -1
                        // for any null time.
                        @Override public int compare(LogBizInfo lhs, LogBizInfo rhs) {
                            if (lhs.getOperateTime() != null && rhs.getOperateTime() != null
                                    && rhs.getOperateTime().getTime() >= lhs.getOperateTime().getTime()) {
                                return lhs.getOperateTime().getTime() == rhs.getOperateTime().getTime() ? 0 : 1;
                            } else {
                                return -1;
                            }
                        }
                    });

                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                if (result != null) {
                    // Sent with a null code on the shared ACTION_GETLOGLISTALL.
                    sendPostBroadcast(ACTION_GETLOGLISTALL, result, null);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTALL, null);
                }
                if (l != null) {
                    l.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {
                // No task key to remove; this task was never tracked.
                sendCancelBroadcast(ACTION_GETLOGLISTALL, null);
            }
        };

        task.execute();
    }

    /***
     *       获取日志列表个人.
     */
    public void getLogListUser(final long userId, final int operateType, final String host, final WebServiceListener<LogBizInfo> l) {
        // Per-server user log, tracked under host. Unlike getLogListAll(host), it also reports to
        // a listener.
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETLOGLISTUSER, host);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                ArrayList<LogBizInfo> list = null;
                try
                {
                    // userId and operateType are passed unchanged on both attempts.
                    String xml = WebServiceImpl.getLogListUser(mContext, host, getHost(host), userId, operateType);
                    if (xml != null && xml.length() > 0)
                    {
                        if (verifyXml(xml, host)) {
                            xml = WebServiceImpl.getLogListUser(mContext, host, getHost(host), userId, operateType);
                        }

                        // Stays null on an empty reply or an exception, which becomes a STEP_ERROR
                        // broadcast below.
                        list = ParserUtils.toObjectList(LogBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTUSER));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETLOGLISTUSER, result, host);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTUSER, host);
                }
                if (l != null) {
                    // A list result selects onPost(String, List<T>), called even when the result
                    // is null.
                    l.onPost(host, result);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTUSER));
                sendCancelBroadcast(ACTION_GETLOGLISTUSER, host);
            }
        };
        task.execute();

        tasks.put(getTaskKey(host, ACTION_GETLOGLISTUSER), task);
    }

    /***
     *       获取日志列表组.
     */
    public void getLogListGroup(final long groupId, final String host)
    {
        // Group log for one server, reported only by broadcast and tracked under host.
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETLOGLISTGROUP, host);
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                ArrayList<LogBizInfo> list = null;
                try
                {
                    // groupId is passed unchanged on both attempts.
                    String xml = WebServiceImpl.getLogListGroup(mContext, host, getHost(host), groupId);
                    if (xml != null && xml.length() > 0)
                    {
                        if (verifyXml(xml, host)) {
                            xml = WebServiceImpl.getLogListGroup(mContext, host, getHost(host), groupId);
                        }

                        list = ParserUtils.toObjectList(LogBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTGROUP));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETLOGLISTGROUP, result, host);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTGROUP, host);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTGROUP));
                sendCancelBroadcast(ACTION_GETLOGLISTGROUP, host);
            }
        };
        task.execute();

        tasks.put(getTaskKey(host, ACTION_GETLOGLISTGROUP), task);
    }

    /***
     *       获取当前服务器器日志全部.
     */
    public void getLogListAllInServer(final int operateType, final WebServiceListener<LogBizInfo> l) {
        // Merged like the merged getLogListAll, but calls getLogListAllInServer with a fixed 0L
        // id. It reports on ACTION_GETLOGLISTALL with a null code, the same action and code as the
        // merged getLogListAll.
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETLOGLISTALL, null);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                // Never null on return, so the broadcast below is always STEP_END.
                final ArrayList<LogBizInfo> list = new ArrayList<LogBizInfo>();
                try
                {
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet())
                    {
                        ServerInfo serverInfo = map.getValue();
                        int uId = StateManager.getVisibleUserId(serverInfo.getServerCode(), mContext);
                        if (uId > 0)
                        {
                            // host is only a local name for the server code and is used for both
                            // the request and getHost.
                            String host = serverInfo.getServerCode();
                            // 0L is passed in the id position on both attempts.
                            String xml = WebServiceImpl.getLogListAllInServer(mContext, host, getHost(host), 0L, operateType);
                            if (xml != null && xml.length() > 0)
                            {
                                if (verifyXml(xml, serverInfo.getServerCode())) {
                                    xml = WebServiceImpl.getLogListAllInServer(mContext, host, getHost(host), 0L, operateType);
                                }

                                ArrayList<LogBizInfo> tempList = ParserUtils.toObjectList(LogBizInfo.class, xml);

                                for (LogBizInfo info:tempList) {
                                    // Tags each item with its source server's numeric id.
                                    info.setServerId(map.getValue().getServerId());
                                    // Prefixes the server name to the path, e.g. Alpha plus Docs
                                    // gives Alpha/Docs.
                                    String path = map.getValue().getServerName() + "/" + info.getPathString();
                                    info.setPathString(path);
                                }
                                list.addAll(tempList);
                            }
                        }
                    }

                    // 按时间排序
                    Collections.sort(list, new Comparator<LogBizInfo>() {
                        // Newest first, with the same comparison rules as the other merged log
                        // lists.
                        @Override public int compare(LogBizInfo lhs, LogBizInfo rhs) {
                            if (lhs.getOperateTime() != null && rhs.getOperateTime() != null
                                    && rhs.getOperateTime().getTime() >= lhs.getOperateTime().getTime()) {
                                return lhs.getOperateTime().getTime() == rhs.getOperateTime().getTime() ? 0 : 1;
                            } else {
                                return -1;
                            }
                        }
                    });

                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                if (result != null) {
                    sendPostBroadcast(ACTION_GETLOGLISTALL, result, null);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTALL, null);
                }
                if (l != null) {
                    l.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {
                sendCancelBroadcast(ACTION_GETLOGLISTALL, null);
            }
        };

        task.execute();
    }

    /***
     *       获取当前服务器在线用户日志.
     */
    public void getLogListOnlineInServer(final int operateType, final WebServiceListener<LogBizInfo> l) {
        // Merged like getLogListAllInServer, but calls getLogListOnlineInServer, again with a
        // fixed 0L id, and also reports on ACTION_GETLOGLISTALL with a null code.
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETLOGLISTALL, null);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                final ArrayList<LogBizInfo> list = new ArrayList<LogBizInfo>();
                try
                {
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet())
                    {
                        ServerInfo serverInfo = map.getValue();
                        // Only servers with a positive visible user id are queried.
                        int uId = StateManager.getVisibleUserId(serverInfo.getServerCode(), mContext);
                        if (uId > 0)
                        {
                            String host = serverInfo.getServerCode();
                            // 0L and operateType are passed unchanged on both attempts.
                            String xml = WebServiceImpl.getLogListOnlineInServer(mContext, host, getHost(host), 0L, operateType);
                            if (xml != null && xml.length() > 0)
                            {
                                if (verifyXml(xml, serverInfo.getServerCode())) {
                                    xml = WebServiceImpl.getLogListOnlineInServer(mContext, host, getHost(host), 0L, operateType);
                                }

                                ArrayList<LogBizInfo> tempList = ParserUtils.toObjectList(LogBizInfo.class, xml);

                                for (LogBizInfo info:tempList) {
                                    // Tags each item with its source server's numeric id.
                                    info.setServerId(map.getValue().getServerId());
                                    // Prefixes the server name to the path, as the other merged
                                    // lists do.
                                    String path = map.getValue().getServerName() + "/" + info.getPathString();
                                    info.setPathString(path);
                                }
                                list.addAll(tempList);
                            }
                        }
                    }

                    // 按时间排序
                    Collections.sort(list, new Comparator<LogBizInfo>() {
                        // Newest first; a pair with a null time on either side returns -1.
                        @Override public int compare(LogBizInfo lhs, LogBizInfo rhs) {
                            if (lhs.getOperateTime() != null && rhs.getOperateTime() != null
                                    && rhs.getOperateTime().getTime() >= lhs.getOperateTime().getTime()) {
                                return lhs.getOperateTime().getTime() == rhs.getOperateTime().getTime() ? 0 : 1;
                            } else {
                                return -1;
                            }
                        }
                    });

                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                if (result != null) {
                    // Shares ACTION_GETLOGLISTALL and the null code with the other merged log
                    // calls.
                    sendPostBroadcast(ACTION_GETLOGLISTALL, result, null);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTALL, null);
                }
                if (l != null) {
                    l.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {
                sendCancelBroadcast(ACTION_GETLOGLISTALL, null);
            }
        };

        task.execute();
    }

	public void getFileLogListFrom(final long fileId, final int operateType,
	        final int position, final int rows, final String code,
			final WebServiceListener<DocLogInfo> l) {
		// Fetches DocLogInfo entries for one file and reports to both the broadcast and the
		// listener, in that order.
		AsyncTask<Void, Void, ArrayList<DocLogInfo>> task = new AsyncTask<Void, Void, ArrayList<DocLogInfo>>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_GETFILELOGLISTFROM, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected ArrayList<DocLogInfo> doInBackground(Void... params) {
				ArrayList<DocLogInfo> loglists = null;

				try {
					// fileId, operateType, position and rows are passed unchanged on both
					// attempts.
					String xml = WebServiceImpl.getFileLogListFrom(mContext, code, getHost(code),
			                fileId, operateType, position, rows);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getFileLogListFrom(mContext, code, getHost(code),
					                fileId, operateType, position, rows);
						}

						// Stays null on an empty reply or an exception, which is reported as
						// STEP_ERROR.
						loglists = ParserUtils.toObjectList(DocLogInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}

				return loglists;
			}

			@Override
			protected void onPostExecute(ArrayList<DocLogInfo> result) {
				tasks.remove(getTaskKey(code, ACTION_GETFILELOGLISTFROM));
				if (result != null) {
					sendPostBroadcast(ACTION_GETFILELOGLISTFROM, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETFILELOGLISTFROM, code);
				}
				if (l != null) {
					// A list result selects onPost(String, List<T>).
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETFILELOGLISTFROM));
				sendCancelBroadcast(ACTION_GETFILELOGLISTFROM, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_GETFILELOGLISTFROM), task);
	}

	public void getFolderLogListFrom(final long folderId, final int operateType,
	        final int position, final int rows, final String code,
			final WebServiceListener<DocLogInfo> l) {
		// Folder counterpart of getFileLogListFrom, with the same flow and its own action.
		AsyncTask<Void, Void, ArrayList<DocLogInfo>> task = new AsyncTask<Void, Void, ArrayList<DocLogInfo>>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_GETFOLDERLOGLISTFROM, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected ArrayList<DocLogInfo> doInBackground(Void... params) {
				ArrayList<DocLogInfo> loglists = null;

				try {
					// folderId, operateType, position and rows are passed unchanged on both
					// attempts.
					String xml = WebServiceImpl.getFolderLogListFrom(mContext, code, getHost(code),
							folderId, operateType, position, rows);

					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getFolderLogListFrom(mContext, code, getHost(code),
									folderId, operateType, position, rows);
						}

						loglists = ParserUtils.toObjectList(DocLogInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}

				return loglists;
			}

			@Override
			protected void onPostExecute(ArrayList<DocLogInfo> result) {
				tasks.remove(getTaskKey(code, ACTION_GETFOLDERLOGLISTFROM));
				if (result != null) {
					sendPostBroadcast(ACTION_GETFOLDERLOGLISTFROM, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETFOLDERLOGLISTFROM, code);
				}
				if (l != null) {
					// The listener hears onPost after the broadcast, even when the result is null.
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETFOLDERLOGLISTFROM));
				sendCancelBroadcast(ACTION_GETFOLDERLOGLISTFROM, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_GETFOLDERLOGLISTFROM), task);
	}

	public void addWorkshop(final String name, final String code,
			final WebServiceListener<Integer> l) {
		// Returns the server's int reply or -2. The listener gets the same Integer through
		// onPost(String, T).
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDWORKSHOP, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.addWorkshop(mContext, code, getHost(code), name);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addWorkshop(mContext, code, getHost(code), name);
						}
						// The return sits inside the try, so a NumberFormatException still lands
						// in the catch and yields -2.
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDWORKSHOP));
				// Never null here, because both return paths box a primitive int.
				sendPostBroadcast(ACTION_ADDWORKSHOP, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDWORKSHOP));
				sendCancelBroadcast(ACTION_ADDWORKSHOP, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_ADDWORKSHOP), task);
	}

	public void setupWorkshop(final long talkId, final String accountIdString,
	        final String groupIdString, final String serverIdString,
	        final String fileIdString, final String folderString,
	        final String code, final WebServiceListener<Integer> l) {
		// Sends talkId plus five strings for accounts, groups, servers, files and folders, passed
		// unchanged on both attempts.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_SETUPWORKSHOP, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.setupWorkshop(mContext, code, getHost(code), talkId,
							accountIdString, groupIdString,
							serverIdString, fileIdString, folderString);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.setupWorkshop(mContext, code, getHost(code), talkId,
									accountIdString, groupIdString,
									serverIdString, fileIdString, folderString);
						}
						// A reply that is not a number goes to the catch and becomes -2.
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_SETUPWORKSHOP));
				sendPostBroadcast(ACTION_SETUPWORKSHOP, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_SETUPWORKSHOP));
				sendCancelBroadcast(ACTION_SETUPWORKSHOP, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_SETUPWORKSHOP), task);
	}

	public void quitWorkshop(final long talkId, final String code,
			final WebServiceListener<Integer> l) {
		// Leaves a workshop by talkId and reports the int reply, or -2, to the broadcast and the
		// listener.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_QUITWORKSHOP, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.quitWorkshop(mContext, code, getHost(code), talkId);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							// The retry runs only after a successful re-login; otherwise the first
							// reply is parsed.
							xml = WebServiceImpl.quitWorkshop(mContext, code, getHost(code), talkId);
						}
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}

				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_QUITWORKSHOP));
				sendPostBroadcast(ACTION_QUITWORKSHOP, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_QUITWORKSHOP));
				sendCancelBroadcast(ACTION_QUITWORKSHOP, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_QUITWORKSHOP), task);
	}

	public void changeWorkshopName(final long talkId, final String titleString,
			final String code, final WebServiceListener<Integer> l) {
		// Renames the workshop identified by talkId to titleString.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_CHANGEWORKSHOPNAME, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.changeWorkshopName(mContext, code, getHost(code),
							talkId, titleString);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.changeWorkshopName(mContext, code, getHost(code),
									talkId, titleString);
						}
						// The server's reply is returned as an int; an empty reply skips to -2.
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_CHANGEWORKSHOPNAME));
				sendPostBroadcast(ACTION_CHANGEWORKSHOPNAME, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_CHANGEWORKSHOPNAME));
				sendCancelBroadcast(ACTION_CHANGEWORKSHOPNAME, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_CHANGEWORKSHOPNAME), task);
	}

	public void delWorkshop(final long talkId, final String code,
			final WebServiceListener<Integer> l) {
		// Deletes the workshop identified by talkId and reports the int reply, or -2.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_DELWORKSHOP, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.delWorkshop(mContext, code, getHost(code), talkId);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.delWorkshop(mContext, code, getHost(code), talkId);
						}
						// Parse failures fall into the catch below and give -2.
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_DELWORKSHOP));
				sendPostBroadcast(ACTION_DELWORKSHOP, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_DELWORKSHOP));
				sendCancelBroadcast(ACTION_DELWORKSHOP, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_DELWORKSHOP), task);
	}

	public void getTalkByUserId(final long userId, final String code,
			final WebServiceListener<TalkBizInfo> l) {
		// Returns a single TalkBizInfo for a user id. Unlike getTalkByTalkId, it does not pass the
		// result through talkBizHandle, so cross-server names are not filled in.
		AsyncTask<Void, Void, TalkBizInfo> task = new AsyncTask<Void, Void, TalkBizInfo>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_GETTALKBYUSERID, code);
				if (l != null) {
					l.onPre();
				}
			}

			@Override
			protected TalkBizInfo doInBackground(Void... params) {
				TalkBizInfo talkInfo = null;

				try {
					String xml = WebServiceImpl.getTalkByUserId(mContext, code, getHost(code), userId);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getTalkByUserId(mContext, code, getHost(code), userId);
						}
						// Parsed as a single object; stays null on an empty reply or an exception.
						talkInfo = ParserUtils.toObjectInfo(TalkBizInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}

				return talkInfo;
			}

			@Override
			protected void onPostExecute(TalkBizInfo result) {
				tasks.remove(getTaskKey(code, ACTION_GETTALKBYUSERID));
				if (l != null) {
					// Listener first, broadcast second. A null result still reaches the listener
					// before STEP_ERROR goes out.
					l.onPost(code, result);
				}
				if (result != null) {
					sendPostBroadcast(ACTION_GETTALKBYUSERID, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETTALKBYUSERID, code);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETTALKBYUSERID));
				sendCancelBroadcast(ACTION_GETTALKBYUSERID, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_GETTALKBYUSERID), task);
	}

	/**
	 * 获取工作坊列表
	 */
	public void getWorkshopList(final String code, final WebServiceListener<TalkBizInfo> listener) {
		// Returns the workshop list as plain parsed TalkBizInfo items. Only
		// getWorkshopList_NoAsync runs talkBizHandle over each item.
		AsyncTask<Void, Void, ArrayList<TalkBizInfo>> task = new AsyncTask<Void, Void, ArrayList<TalkBizInfo>>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_GETWORKSHOPLIST, code);
				
				if (listener != null) {
					listener.onPre();
				}
			}
			
			@Override
			protected ArrayList<TalkBizInfo> doInBackground(Void... params) {
				ArrayList<TalkBizInfo> result = null;
				try {
					String xml = WebServiceImpl
							.getWorkshopList(mContext, code, getHost(code));
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getWorkshopList(mContext, code,
									getHost(code));
						}
						
						// Stays null on an empty reply or an exception, which leads to STEP_ERROR
						// after the listener has been called.
						result = ParserUtils.toObjectList(TalkBizInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(ArrayList<TalkBizInfo> result) {
				tasks.remove(getTaskKey(code, ACTION_GETWORKSHOPLIST));
				
				if (listener != null) {
					// A list result selects onPost(String, List<T>).
					listener.onPost(code, result);
				}
				
				if (result != null) {
					sendPostBroadcast(ACTION_GETWORKSHOPLIST, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETWORKSHOPLIST, code);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETWORKSHOPLIST));
				
				sendCancelBroadcast(ACTION_GETWORKSHOPLIST, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_GETWORKSHOPLIST), task);
	}
	
	/**
	 * 根据工作坊id获取工作坊
	 */
	public void getTalkByTalkId(final long talkId,
			final String code, final WebServiceListener<TalkBizInfo> listener) {
		// The listener gets onPost but is never sent onPre.
		AsyncTask<Void, Void, TalkBizInfo> task = new AsyncTask<Void, Void, TalkBizInfo>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_GETTALKBYTALKID, code);
			}

			@Override
			protected TalkBizInfo doInBackground(Void... params) {
				TalkBizInfo result = null;
				try {
					String xml = WebServiceImpl.getTalkByTalkId(mContext, code,
							getHost(code), talkId);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getTalkByTalkId(mContext,
									code, getHost(code), talkId);
						}
						
						result = ParserUtils.toObjectInfo(TalkBizInfo.class, xml);
						
						// talkBizHandle may send more requests, one per cross-server or unnamed
						// file and folder, all inside this same background call.
						result = talkBizHandle(result, code);
					}
				} catch (Exception e) {
					Logs.print(e);
				}

				return result;
			}

			@Override
			protected void onPostExecute(TalkBizInfo result) {
				tasks.remove(getTaskKey(code, ACTION_GETTALKBYTALKID));

				if (listener != null) {
					listener.onPost(code, result);
				}

				if (result != null) {
					sendPostBroadcast(ACTION_GETTALKBYTALKID, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETTALKBYTALKID, code);
				}
			}

			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETTALKBYTALKID));

				sendCancelBroadcast(ACTION_GETTALKBYTALKID, code);
			}
		};
		task.execute();

		tasks.put(getTaskKey(code, ACTION_GETTALKBYTALKID), task);
	}
	
	/**
	 * 获取工作坊消息
	 */
	public void getMsgListBefore(final long talkId, final String date, final int row,
			final String code, final WebServiceListener<TalkMsgInfo> listener) {
		// talkId, date and row are passed unchanged on both attempts. The listener hears onPre
		// before the prepare broadcast.
		AsyncTask<Void, Void, ArrayList<TalkMsgInfo>> task = new AsyncTask<Void, Void, ArrayList<TalkMsgInfo>>() {

			@Override
			protected void onPreExecute() {
				
				if (listener != null) {
					listener.onPre();
				}
				
				sendPrepareBroadcast(ACTION_GETMSGLISTBEFORE, code);
			}
			
			@Override
			protected ArrayList<TalkMsgInfo> doInBackground(Void... params) {
				ArrayList<TalkMsgInfo> result = null;
				try {
					String xml = WebServiceImpl
							.getMsgListBefore(mContext, code, getHost(code), talkId, date, row);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getMsgListBefore(mContext, code,
									getHost(code), talkId, date, row);
						}
						
						// Stays null on an empty reply or an exception.
						result = ParserUtils.toObjectList(TalkMsgInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(ArrayList<TalkMsgInfo> result) {
				tasks.remove(getTaskKey(code, ACTION_GETMSGLISTBEFORE));
				
				if (listener != null) {
					// Called with the list, or null, before the broadcast is sent.
					listener.onPost(code, result);
				}
				
				if (result != null) {
					sendPostBroadcast(ACTION_GETMSGLISTBEFORE, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETMSGLISTBEFORE, code);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETMSGLISTBEFORE));
				
				sendCancelBroadcast(ACTION_GETMSGLISTBEFORE, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_GETMSGLISTBEFORE), task);
	}
	
	/**
	 * 获取工作坊消息
	 */
	public void getMsgListAfter(final long talkId, final String date, final String code,
			final WebServiceListener<TalkMsgInfo> listener) {
		// Same flow as getMsgListBefore, without a row argument: talkId and date are passed
		// unchanged.
		AsyncTask<Void, Void, ArrayList<TalkMsgInfo>> task = new AsyncTask<Void, Void, ArrayList<TalkMsgInfo>>() {

			@Override
			protected void onPreExecute() {
				
				if (listener != null) {
					listener.onPre();
				}
				
				sendPrepareBroadcast(ACTION_GETMSGLISTAFTER, code);
			}
			
			@Override
			protected ArrayList<TalkMsgInfo> doInBackground(Void... params) {
				ArrayList<TalkMsgInfo> result = null;
				try {
					String xml = WebServiceImpl
							.getMsgListAfter(mContext, code, getHost(code), talkId, date);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.getMsgListAfter(mContext, code,
									getHost(code), talkId, date);
						}
						
						// Parsed as a TalkMsgInfo list; stays null on failure.
						result = ParserUtils.toObjectList(TalkMsgInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(ArrayList<TalkMsgInfo> result) {
				tasks.remove(getTaskKey(code, ACTION_GETMSGLISTAFTER));
				
				if (listener != null) {
					listener.onPost(code, result);
				}
				
				if (result != null) {
					sendPostBroadcast(ACTION_GETMSGLISTAFTER, result, code);
				} else {
					sendErrorBroadcast(ACTION_GETMSGLISTAFTER, code);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_GETMSGLISTAFTER));
				
				sendCancelBroadcast(ACTION_GETMSGLISTAFTER, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_GETMSGLISTAFTER), task);
	}	
	
	/**
	 * 添加文本消息
	 */
	public void addTalkMsg(final long talkId, final String content,
			final String code, final WebServiceListener<Integer> listener) {
		// Posts text content to a talk and reports the int reply, or -2, to the broadcast and then
		// the listener.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDTALKMSG, code);
				
				if (listener != null) {
					listener.onPre();
				}
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				int result = -2;
				try {
					String xml = WebServiceImpl
							.addTalkMsg(mContext, code, getHost(code), talkId, content);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addTalkMsg(mContext, code,
									getHost(code), talkId, content);
						}
						
						// A non-numeric reply throws here and leaves result at -2.
						result = Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				// Integer.valueOf boxes -2 on failure too, so the value handed to onPostExecute is
				// never null.
				return Integer.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKMSG));
				
				sendPostBroadcast(ACTION_ADDTALKMSG, result.intValue(), code);
				
				if (listener != null) {
					listener.onPost(code, result);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKMSG));
				
				sendCancelBroadcast(ACTION_ADDTALKMSG, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_ADDTALKMSG), task);
	}
	
	/**
	 * 添加云端文件到工作坊
	 */
	public void addCiteFile(final long talkId, final long serverId, final long fileId,
			final long folderId, final String fileName, final String code) {
		// Reported only by broadcast. talkId, serverId, fileId, folderId and fileName are sent
		// unchanged on both attempts.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDCITEFILE, code);
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				int result = -2;
				try {
					String xml = WebServiceImpl
							.addCiteFile(mContext, code, getHost(code), talkId,
									serverId, fileId, folderId, fileName);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addCiteFile(mContext, code,
									getHost(code), talkId, serverId, fileId,
									folderId, fileName);
						}
						
						// Parse failures fall into the catch below and leave -2.
						result = Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return Integer.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDCITEFILE));
				
				sendPostBroadcast(ACTION_ADDCITEFILE, result.intValue(), code);
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDCITEFILE));
				
				sendCancelBroadcast(ACTION_ADDCITEFILE, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_ADDCITEFILE), task);
	}
	
	/**
	 * 创建引用文件夹
	 */
	public void addCiteFolder(final long talkId, final long serverId, final long folderId,
			final long parentId, final String dirName, final String code) {
		// Broadcast-only, like addCiteFile. talkId, serverId, folderId, parentId and dirName are
		// sent unchanged on both attempts.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDCITEFOLDER, code);
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				int result = -2;
				try {
					String xml = WebServiceImpl
							.addCiteFolder(mContext, code, getHost(code), talkId,
									serverId, folderId, parentId, dirName);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addCiteFolder(mContext, code,
									getHost(code), talkId, serverId, folderId,
									parentId, dirName);
						}
						
						// A reply that is not a number leaves result at -2.
						result = Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return Integer.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDCITEFOLDER));
				
				sendPostBroadcast(ACTION_ADDCITEFOLDER, result.intValue(), code);
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDCITEFOLDER));
				
				sendCancelBroadcast(ACTION_ADDCITEFOLDER, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_ADDCITEFOLDER), task);
	}
	
	/**
	 * 添加工作坊文件
	 */
	public void addTalkFile(final long talkId, final String fileName,
			final long fileLength, final String code, final WebServiceListener<Long> listener) {
		// Result is a long parsed with Long.parseLong, or -2 on an empty reply or failure.
		AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDTALKFILE, code);
				
				if (listener != null) {
					listener.onPre();
				}
			}
			
			@Override
			protected Long doInBackground(Void... params) {
				long result = -2;
				try {
					String xml = WebServiceImpl
							.addTalkFile(mContext, code, getHost(code), talkId,
									fileName, fileLength);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addTalkFile(mContext, code,
									getHost(code), talkId, fileName, fileLength);
						}
						
						// Long.parseLong throws on a non-numeric reply, which the catch turns into
						// -2.
						result = Long.parseLong(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return Long.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(Long result) {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKFILE));
				
				// intValue keeps only the low 32 bits: a reply of 4294967297 is broadcast as 1,
				// while the listener receives the full Long.
				sendPostBroadcast(ACTION_ADDTALKFILE, result.intValue(), code);
				
				if (listener != null) {
					listener.onPost(code, result);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKFILE));
				
				sendCancelBroadcast(ACTION_ADDTALKFILE, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_ADDTALKFILE), task);
	}
	
	/**
	 * 添加图片
	 */
	public void addTalkImage(final long talkId, final String fileName,
			final long fileLength, final String code, final WebServiceListener<Long> listener) {
		// Image counterpart of addTalkFile, with the same long result and the same narrowing in
		// the broadcast.
		AsyncTask<Void, Void, Long> task = new AsyncTask<Void, Void, Long>() {

			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDTALKIMAGE, code);
				
				if (listener != null) {
					listener.onPre();
				}
			}
			
			@Override
			protected Long doInBackground(Void... params) {
				long result = -2;
				try {
					String xml = WebServiceImpl
							.addTalkImage(mContext, code, getHost(code), talkId,
									fileName, fileLength);
					if (xml != null && xml.length()>0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.addTalkImage(mContext, code,
									getHost(code), talkId, fileName, fileLength);
						}
						
						// A non-numeric reply leaves -2 through the catch.
						result = Long.parseLong(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				
				return Long.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(Long result) {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKIMAGE));
				
				// The broadcast holds the int-narrowed value; the listener below receives the full
				// Long.
				sendPostBroadcast(ACTION_ADDTALKIMAGE, result.intValue(), code);
				
				if (listener != null) {
					listener.onPost(code, result);
				}
			}
			
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDTALKIMAGE));
				
				sendCancelBroadcast(ACTION_ADDTALKIMAGE, code);
			}
		};
		task.execute();
		
		tasks.put(getTaskKey(code, ACTION_ADDTALKIMAGE), task);
	}

	/**
	 * Web Service 管理类.
	 */
    /**
     * 获取文件共享列表.
     * @param fileId 文件ID.
     * @param code 服务器编码.
     * @param listener WS回调.
     */
    public void getFileShareList(final long fileId, final String code, final WebServiceListener<ShareBizInfo> listener) {
        // Share entries for one file; the result goes to the broadcast first, then to the
        // listener.
        final AsyncTask<Void, Void, ArrayList<ShareBizInfo>> task = new AsyncTask<Void, Void, ArrayList<ShareBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFILESHARELIST, code);
                if (listener != null) {
                    listener.onPre();
                }
            }

            @Override
            protected ArrayList<ShareBizInfo> doInBackground(Void... params) {
                ArrayList<ShareBizInfo> list = null;
                try {
                    String xml = WebServiceImpl.getFileShareList(mContext, code, getHost(code), fileId);
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getFileShareList(mContext, code, getHost(code), fileId);
                        }
                        // Stays null on an empty reply or an exception, which is reported as
                        // STEP_ERROR.
                        list = ParserUtils.toObjectList(ShareBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ShareBizInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETFILESHARELIST));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETFILESHARELIST, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETFILESHARELIST, code);
                }
                if (listener != null) {
                    // A list result selects onPost(String, List<T>), called even when it is null.
                    listener.onPost(code, result);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETFILESHARELIST));
                sendCancelBroadcast(ACTION_GETFILESHARELIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETFILESHARELIST), task);
    }

    /**
     * 获取文件夹共享列表.
     * @param folderId 文件夹ID.
     * @param code 服务器编码.
     * @param listener WS回调.
     */
    public void getFolderShareList(final long folderId, final String code, final WebServiceListener<ShareBizInfo> listener) {
        // Folder counterpart of getFileShareList, with the same flow.
        AsyncTask<Void, Void, ArrayList<ShareBizInfo>> task = new AsyncTask<Void, Void, ArrayList<ShareBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFOLDERSHARELIST, code);
                if (listener != null) {
                    listener.onPre();
                }
            }

            @Override
            protected ArrayList<ShareBizInfo> doInBackground(Void... params) {
                ArrayList<ShareBizInfo> list = null;
                try {
                    String xml = WebServiceImpl.getFolderShareList(mContext, code, getHost(code), folderId);
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getFolderShareList(mContext, code, getHost(code), folderId);
                        }
                        // Stays null on failure, which is reported as STEP_ERROR.
                        list = ParserUtils.toObjectList(ShareBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ShareBizInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETFOLDERSHARELIST));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETFOLDERSHARELIST, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETFOLDERSHARELIST, code);
                }
                if (listener != null) {
                    listener.onPost(code, result);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETFOLDERSHARELIST));
                sendCancelBroadcast(ACTION_GETFOLDERSHARELIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETFOLDERSHARELIST), task);
    }

    /**
     * 获取共享用户文件夹信息.
     * @param shareUserId 共享用户ID.
     * @param code 服务器编码.
     */
    public void getShareUserFolderInfo(final long shareUserId, final String code) {
        // Broadcast-only lookup of share entries for one user id on one server.
        AsyncTask<Void, Void, ArrayList<ShareBizInfo>> task = new AsyncTask<Void, Void, ArrayList<ShareBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETSHAREUSERFOLDERINFO, code);
            }

            @Override
            protected ArrayList<ShareBizInfo> doInBackground(Void... params) {
                ArrayList<ShareBizInfo> list = null;
                try {
                    String xml = WebServiceImpl.getShareUserFolderInfo(mContext, code, getHost(code), shareUserId);
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getShareUserFolderInfo(mContext, code, getHost(code), shareUserId);
                        }
                        // Parsed as a ShareBizInfo list; stays null on failure.
                        list = ParserUtils.toObjectList(ShareBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ShareBizInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETSHAREUSERFOLDERINFO));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETSHAREUSERFOLDERINFO, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETSHAREUSERFOLDERINFO, code);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETSHAREUSERFOLDERINFO));
                sendCancelBroadcast(ACTION_GETSHAREUSERFOLDERINFO, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETSHAREUSERFOLDERINFO), task);
    }

    @Deprecated
    public void getConflictList() {

    }

    /**
     * 获取文件夹子项列表.
     * @param refId 文件夹ID.
     * @param code 服务器编码.
     * @param listener WS回调.
     */
    public void getSubItemList(final long refId, final String code, final WebServiceListener<BaseBizExInfo> listener) {
        // Child items of one folder id, reported to both the broadcast and the listener.
        AsyncTask<Void, Void, ArrayList<BaseBizExInfo>> task = new AsyncTask<Void, Void, ArrayList<BaseBizExInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETSUBITEMLIST, code);
                if (listener != null) {
                    listener.onPre();
                }
            }

            @Override
            protected ArrayList<BaseBizExInfo> doInBackground(Void... params) {
                ArrayList<BaseBizExInfo> list = null;
                try {
                    String xml = WebServiceImpl.getSubItemList(mContext, code, getHost(code), refId);
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getSubItemList(mContext, code, getHost(code), refId);
                        }
                        // Parsed as a BaseBizExInfo list; stays null on an empty reply or an
                        // exception.
                        list = ParserUtils.toObjectList(BaseBizExInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<BaseBizExInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETSUBITEMLIST));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETSUBITEMLIST, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETSUBITEMLIST, code);
                }
                if (listener != null) {
                    listener.onPost(code, result);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETSUBITEMLIST));
                sendCancelBroadcast(ACTION_GETSUBITEMLIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETSUBITEMLIST), task);
    }

    @Deprecated
    public void getShareList() {

    }

    /**
     * 获取我的收藏列表.
     * @param code 服务器编码.
     */
    public void getFavoriteList(final String code) {
        // Per-server favorites, tracked under the code and reported only by broadcast.
        AsyncTask<Void, Void, ArrayList<BaseBizExInfo>> task = new AsyncTask<Void, Void, ArrayList<BaseBizExInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFAVORITELIST, code);
            }

            @Override
            protected ArrayList<BaseBizExInfo> doInBackground(Void... params) {
                ArrayList<BaseBizExInfo> list = null;
                try {
                    String xml = WebServiceImpl.getFavoriteList(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getFavoriteList(mContext, code, getHost(code));
                        }
                        // Stays null on failure, which leads to STEP_ERROR.
                        list = ParserUtils.toObjectList(BaseBizExInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<BaseBizExInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETFAVORITELIST));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETFAVORITELIST, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETFAVORITELIST, code);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETFAVORITELIST));
                sendCancelBroadcast(ACTION_GETFAVORITELIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETFAVORITELIST), task);
    }

    /**
     * 获取所有服务器收藏列表.
     */
    public void getFavoriteList(final WebServiceListener<BaseBizExInfo> listener) {
        // Merged favorites over every server with a visible user. Its broadcasts use an
        // empty-string code instead of the null used by the merged log calls, and it is not stored
        // in tasks.
        AsyncTask<Void, Void, ArrayList<BaseBizExInfo>> task = new AsyncTask<Void, Void, ArrayList<BaseBizExInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFAVORITELIST, "");
                if (listener != null) {
                    listener.onPre();
                }
            }

            @Override
            protected ArrayList<BaseBizExInfo> doInBackground(Void... params) {
                ArrayList<BaseBizExInfo> list = new ArrayList<BaseBizExInfo>();
                try {
                    // An empty server map returns the empty list at once, which is still broadcast
                    // as STEP_END.
                    if (serverList == null || serverList.isEmpty()) {
                        return list;
                    }
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet()) {
                        ServerInfo serverInfo = map.getValue();

                        int uId = StateManager.getVisibleUserId(serverInfo.getServerCode(), mContext);
                        // Servers without a positive visible user id are skipped without a
                        // request.
                        if (uId <= 0) {
                            continue;
                        }
                        String xml = WebServiceImpl.getFavoriteList(mContext, serverInfo.getServerCode(), getHost(serverInfo.getServerCode()));
                        if (xml != null && xml.length() > 0) {
                            // Re-login and retry are per server, using that server's code.
                            if (verifyXml(xml, serverInfo.getServerCode())) {
                                xml = WebServiceImpl.getFavoriteList(mContext, serverInfo.getServerCode(), getHost(serverInfo.getServerCode()));
                            }
                            List<BaseBizExInfo> tempList = ParserUtils.toObjectList(BaseBizExInfo.class, xml);
                            for (BaseBizExInfo info : tempList) {
                                // Tags each favorite with its source server's numeric id.
                                info.setServerId(serverInfo.getServerId());
                                // Prefixes the server name to the path. Unlike the merged log
                                // lists, the items are not sorted; they follow the map's iteration
                                // order.
                                String path = serverInfo.getServerName() + "/" + info.getPathString();
                                info.setPathString(path);
                            }
                            list.addAll(tempList);
                        }
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<BaseBizExInfo> result) {
                if (result != null) {
                    sendPostBroadcast(ACTION_GETFAVORITELIST, result, "");
                } else {
                    sendErrorBroadcast(ACTION_GETFAVORITELIST, "");
                }
                if (listener != null) {
                    // The single-argument onPost(List<T>) delivers the merged list.
                    listener.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {
                sendCancelBroadcast(ACTION_GETFAVORITELIST, "");
            }
        };
        task.execute();
    }

    @Deprecated
    public void getInterestList() {

    }

    /**
     * 获取回收站列表.
     * @param code 服务器编码.
     */
    public void getRecycleList(final String code) {
        // Per-server recycle-bin list, tracked under the code and reported only by broadcast.
        AsyncTask<Void, Void, ArrayList<RecycleBizInfo>> task = new AsyncTask<Void, Void, ArrayList<RecycleBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETRECYCLELIST, code);
            }

            @Override
            protected ArrayList<RecycleBizInfo> doInBackground(Void... params) {
                ArrayList<RecycleBizInfo> list = null;
                try {
                    String xml = WebServiceImpl.getRecycleList(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getRecycleList(mContext, code, getHost(code));
                        }
                        // Parsed as a RecycleBizInfo list; stays null on failure.
                        list = ParserUtils.toObjectList(RecycleBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<RecycleBizInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETRECYCLELIST));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETRECYCLELIST, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETRECYCLELIST, code);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETRECYCLELIST));
                sendCancelBroadcast(ACTION_GETRECYCLELIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETRECYCLELIST), task);
    }

    /**
     * 获取所有服务器回收站列表.
     * @param listener WS回调.
     */
    public void getRecycleList(final WebServiceListener<RecycleBizInfo> listener) {
        // Merged recycle-bin list that reports only to the listener: no broadcasts at any step and
        // no task entry.
        AsyncTask<Void, Void, ArrayList<RecycleBizInfo>> task = new AsyncTask<Void, Void, ArrayList<RecycleBizInfo>>() {

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onPre();
                }
            }

            @Override
            protected ArrayList<RecycleBizInfo> doInBackground(Void... params) {
                ArrayList<RecycleBizInfo> list = new ArrayList<RecycleBizInfo>();
                try {
                    // An empty server map returns the empty list, which still reaches the
                    // listener.
                    if (serverList == null || serverList.isEmpty()) {
                        return list;
                    }
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet()) {
                        ServerInfo info = map.getValue();

                        // Only servers with a positive visible user id are queried.
                        int uId = StateManager.getVisibleUserId(info.getServerCode(), mContext);
                        if (uId <= 0) {
                            continue;
                        }
                        String xml = WebServiceImpl.getRecycleList(mContext, info.getServerCode(), getHost(info.getServerCode()));
                        if (xml != null && xml.length() > 0) {
                            if (verifyXml(xml, info.getServerCode())) {
                                xml = WebServiceImpl.getRecycleList(mContext, info.getServerCode(), getHost(info.getServerCode()));
                            }
                            List<RecycleBizInfo> tempList = ParserUtils.toObjectList(RecycleBizInfo.class, xml);
                            for (RecycleBizInfo item : tempList) {
                                // Tags each item with its source server's numeric id.
                                item.setServerId(info.getServerId());
                                // Prefixes the server name to the path; items keep the map's
                                // iteration order with no sort.
                                String path = info.getServerName() + "/" + item.getPathString();
                                item.setPathString(path);
                            }
                            list.addAll(tempList);
                        }
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<RecycleBizInfo> result) {
                if (listener != null) {
                    listener.onPost(result);
                }
            }

            // The body is empty, so a cancelled run reports nothing.
            @Override
            protected void onCancelled() {

            }
        };
        task.execute();
    }

    /*
     * broadcast action
     */


    /*
     * ================================================================== *
     * webservice 方法
     * ================================================================== *
     */

    /**
     * 获取文件夹属性信息
     *
     * @param folderId 文件夹编号
     * @param code     服务器代码
     * @param l        回调，可为 null
     */
    public void getFolderInfo(final long folderId, final String code, final WebServiceListener<BaseBizExInfo> l) {
        // Single folder record, reported to the broadcast first and then to the listener.
        AsyncTask<Void, Void, BaseBizExInfo> task = new AsyncTask<Void, Void, BaseBizExInfo>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFOLDERINFO, code);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected BaseBizExInfo doInBackground(final Void... params) {
                BaseBizExInfo data = null;
                try {
                    String xml = WebServiceImpl.getFolderInfo(mContext, code, getHost(code), folderId);
                    if (xml != null && 0 < xml.length()) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getFolderInfo(mContext, code, getHost(code), folderId);
                        }
                        // Parsed as one BaseBizExInfo; stays null on an empty reply or an
                        // exception.
                        data = ParserUtils.toObjectInfo(BaseBizExInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(final BaseBizExInfo data) {
                tasks.remove(getTaskKey(code, ACTION_GETFOLDERINFO));
                if (data != null) {
                    // Single object result; which sendPostBroadcast overload applies depends on
                    // whether BaseBizExInfo is Serializable or Parcelable.
                    sendPostBroadcast(ACTION_GETFOLDERINFO, data, code);
                } else {
                    sendErrorBroadcast(ACTION_GETFOLDERINFO, code);
                }
                if (l != null) {
                    l.onPost(code, data);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETFOLDERINFO));
                sendCancelBroadcast(ACTION_GETFOLDERINFO, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETFOLDERINFO), task);
    }

    /**
     * 获取文件属性信息
     *
     * @param fileId 文件编号
     * @param code   服务器代码
     * @param asynch true 异步执行，false 同步执行。
     * @param l      {@code asynch = true}，将使用异步方式回调。
     * @return 同步执行时的结果，异步执行时为 null
     */
    public BaseBizExInfo getFileInfo(final long fileId, final String code, boolean asynch, final WebServiceListener<BaseBizExInfo> l) {
        // Stays null on the asynchronous path, where the method returns before the task has run.
        BaseBizExInfo data = null;
        // Synchronous path: the request, any re-login and the parsing all run on the calling
        // thread, with no broadcasts and no listener calls.
        if (!asynch) {
            try {
                String xml = WebServiceImpl.getFileInfo(mContext, code, getHost(code), fileId);
                if (xml != null && 0 < xml.length()) {
                    if (verifyXml(xml, code)) {
                        xml = WebServiceImpl.getFileInfo(mContext, code, getHost(code), fileId);
                    }
                    data = ParserUtils.toObjectInfo(BaseBizExInfo.class, xml);
                }
            } catch (Exception e) {
                Logs.print(e);
            }
        } else {
            // Asynchronous path: same flow as getFolderInfo. Its local data variable shadows the
            // outer one, so the outer value stays null.
            AsyncTask<Void, Void, BaseBizExInfo> task = new AsyncTask<Void, Void, BaseBizExInfo>() {

                @Override
                protected void onPreExecute() {
                    sendPrepareBroadcast(ACTION_GETFILEINFO, code);
                    if (l != null) {
                        l.onPre();
                    }
                }

                @Override
                protected BaseBizExInfo doInBackground(final Void... params) {
                    BaseBizExInfo data = null;
                    try {
                        String xml = WebServiceImpl.getFileInfo(mContext, code, getHost(code), fileId);
                        if (xml != null && 0 < xml.length()) {
                            if (verifyXml(xml, code)) {
                                xml = WebServiceImpl.getFileInfo(mContext, code, getHost(code), fileId);
                            }
                            data = ParserUtils.toObjectInfo(BaseBizExInfo.class, xml);
                        }
                    } catch (Exception e) {
                        Logs.print(e);
                    }
                    return data;
                }

                @Override
                protected void onPostExecute(final BaseBizExInfo data) {
                    tasks.remove(getTaskKey(code, ACTION_GETFILEINFO));
                    if (data != null) {
                        sendPostBroadcast(ACTION_GETFILEINFO, data, code);
                    } else {
                        sendErrorBroadcast(ACTION_GETFILEINFO, code);
                    }
                    if (l != null) {
                        l.onPost(code, data);
                    }
                }

                @Override
                protected void onCancelled() {
                    tasks.remove(getTaskKey(code, ACTION_GETFILEINFO));
                    sendCancelBroadcast(ACTION_GETFILEINFO, code);
                }
            };
            task.execute();
            tasks.put(getTaskKey(code, ACTION_GETFILEINFO), task);
        }
        // Holds the parsed record only on the synchronous path.
        return data;
    }

    /**
     * 获取文件的历史版本表
     *
     * @param fileId 文件编号
     * @param code   服务器代码
     * @param l      回调，可为 null
     */
    public void getFileVersionList(final long fileId, final String code, final WebServiceListener<DocVersionInfo> l) {
        // Version history of one file, reported to the broadcast and then to the listener.
        AsyncTask<Void, Void, ArrayList<DocVersionInfo>> task = new AsyncTask<Void, Void, ArrayList<DocVersionInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFILEVERSIONLIST, code);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<DocVersionInfo> doInBackground(final Void... params) {
                ArrayList<DocVersionInfo> data = null;
                try {
                    String xml = WebServiceImpl.getFileVersionList(mContext, code, getHost(code), fileId);
                    if (xml != null && 0 < xml.length()) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getFileVersionList(mContext, code, getHost(code), fileId);
                        }
                        // Parsed as a DocVersionInfo list; stays null on failure.
                        data = ParserUtils.toObjectList(DocVersionInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(final ArrayList<DocVersionInfo> data) {
                tasks.remove(getTaskKey(code, ACTION_GETFILEVERSIONLIST));
                if (data != null) {
                    // The explicit cast picks the Serializable overload, where an ArrayList of a
                    // concrete type would resolve anyway.
                    sendPostBroadcast(ACTION_GETFILEVERSIONLIST, (Serializable) data, code);
                } else {
                    sendErrorBroadcast(ACTION_GETFILEVERSIONLIST, code);
                }
                if (l != null) {
                    l.onPost(code, data);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETFILEVERSIONLIST));
                sendCancelBroadcast(ACTION_GETFILEVERSIONLIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETFILEVERSIONLIST), task);
    }

    /**
     * 获取上传列表
     */
    @Deprecated
    public void getUploadList() {}

    /**
     * 获取文件及文件夹信息表
     *
     * @param fileIdStr   文件编号字符串
     * @param folderIdStr 文件夹编号字符串
     */
    @Deprecated
    public void getInfoList(final String fileIdStr, final String folderIdStr) {}

    /**
     * 冲突解决
     */
    @Deprecated
    public void solveConflict() {}

    /**
     * 清理回收站
     *
     * @param code 服务器代码
     */
    public void cleanRecycle(final String code) {
        // Empties the recycle bin of one server and broadcasts the int reply, or -2.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_CLEANRECYCLE, code);
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    String xml = WebServiceImpl.cleanRecycle(mContext, code, getHost(code));
                    if (xml != null && 0 < xml.length()) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.cleanRecycle(mContext, code, getHost(code));
                        }
                        // A non-numeric reply goes to the catch and yields -2.
                        return Integer.parseInt(xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return -2;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                tasks.remove(getTaskKey(code, ACTION_CLEANRECYCLE));
                sendPostBroadcast(ACTION_CLEANRECYCLE, result.intValue(), code);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_CLEANRECYCLE));
                sendCancelBroadcast(ACTION_CLEANRECYCLE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_CLEANRECYCLE), task);
    }

    /**
     * 复制文件到指定文件夹
     *
     * @param parentId 文件夹编号
     * @param fileIds  文件编号
     * @param code     服务器代码
     */
    public void copyFile(final long parentId, final List<Long> fileIds, final String code) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_COPYFILE, code);
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    String xml;
                    // -2 survives only when the list is empty or the very first id gets an empty
                    // reply.
                    int result = -2;
                    // Each id is sent in its own request, one after another. With replies -1, -1,
                    // 0 for ids 7, 8, 9, the loop stops at 9 and returns 0.
                    for (Long fileId : fileIds) {
                        xml = WebServiceImpl.copyFile(mContext, code, getHost(code), parentId, fileId);
                        if (xml != null && 0 < xml.length()) {
                            if (verifyXml(xml, code)) {
                                xml = WebServiceImpl.copyFile(mContext, code, getHost(code), parentId, fileId);
                            }
                            // 仅在返回 -1 时继续处理下一个文件
                            result = Integer.parseInt(xml);
                            if (result != -1) {
                                break;
                            }
                        } else {
                            // An empty reply ends the batch and keeps the previous id's result:
                            // replies -1 then empty return -1.
                            break;
                        }
                    }
                    // The value of the last request that ran, following the break rules above.
                    return result;
                } catch (Exception e) {
                    Logs.print(e);
                }
                // An exception makes this method return -2.
                return -2;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                tasks.remove(getTaskKey(code, ACTION_COPYFILE));
                sendPostBroadcast(ACTION_COPYFILE, result.intValue(), code);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_COPYFILE));
                sendCancelBroadcast(ACTION_COPYFILE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_COPYFILE), task);
    }

    /**
     * 移动文件到指定文件夹
     *
     * @param parentId 文件夹编号
     * @param fileIds  文件编号
     * @param code     服务器代码
     */
    public void moveFile(final long parentId, final List<Long> fileIds, final String code) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_MOVEFILE, code);
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    String xml;
                    // Same batch rule as copyFile: -2 only for an empty list or an empty first
                    // reply.
                    int result = -2;
                    // Ids are moved one request at a time. Replies -1 then 3 stop the loop and
                    // return 3, and the remaining ids are not sent.
                    for (Long fileId : fileIds) {
                        xml = WebServiceImpl.moveFile(mContext, code, getHost(code), parentId, fileId);
                        if (xml != null && 0 < xml.length()) {
                            if (verifyXml(xml, code)) {
                                xml = WebServiceImpl.moveFile(mContext, code, getHost(code), parentId, fileId);
                            }
                            // 仅在返回 -1 时继续处理下一个文件
                            result = Integer.parseInt(xml);
                            if (result != -1) {
                                break;
                            }
                        } else {
                            // An empty reply stops the loop and leaves the previous result in
                            // place.
                            break;
                        }
                    }
                    return result;
                } catch (Exception e) {
                    Logs.print(e);
                }
                return -2;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                tasks.remove(getTaskKey(code, ACTION_MOVEFILE));
                sendPostBroadcast(ACTION_MOVEFILE, result.intValue(), code);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_MOVEFILE));
                sendCancelBroadcast(ACTION_MOVEFILE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_MOVEFILE), task);
    }

    /**
     * 文件重命名，一次只能改变一个文件名称
     *
     * @param fileId 文件编号
     * @param name   新名称
     * @param code   服务器代码
     * @param l      回调，可为 null
     */
    public void renameFile(final long fileId, final String name, final String code, final WebServiceListener<Integer> l) {
        // Renames one file and reports the int reply, or -2, to the broadcast and then the
        // listener.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_RENAMEFILE, code);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    String xml = WebServiceImpl.renameFile(mContext, code, getHost(code), fileId, name);
                    if (xml != null && 0 < xml.length()) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.renameFile(mContext, code, getHost(code), fileId, name);
                        }
                        // The return inside the try still sends a NumberFormatException to the
                        // catch.
                        return Integer.parseInt(xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return -2;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                tasks.remove(getTaskKey(code, ACTION_RENAMEFILE));
                sendPostBroadcast(ACTION_RENAMEFILE, result.intValue(), code);
                if (l != null) {
                    l.onPost(code, result);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_RENAMEFILE));
                sendCancelBroadcast(ACTION_RENAMEFILE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_RENAMEFILE), task);
    }

    /**
     * 删除
     *
     * @param fileIds 文件编号
     * @param code    服务器代码
     */
    public void deleteFile(final List<Long> fileIds, final String code) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_DELETEFILE, code);
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    String xml;
                    // Stays -2 for an empty id list or an empty first reply.
                    int result = -2;
                    // One delete request per id, in list order. Replies -1, -1 for two ids return
                    // -1; a reply of 5 for the first id returns 5 at once.
                    for (final Long fileId : fileIds) {
                        xml = WebServiceImpl.deleteFile(mContext, code, getHost(code), fileId);
                        if (xml != null && 0 < xml.length()) {
                            if (verifyXml(xml, code)) {
                                xml = WebServiceImpl.deleteFile(mContext, code, getHost(code), fileId);
                            }
                            // 仅在返回 -1 时继续处理下一个文件
                            result = Integer.parseInt(xml);
                            if (result != -1) {
                                break;
                            }
                        } else {
                            // An empty reply ends the batch with the previous id's result.
                            break;
                        }
                    }
                    return result;
                } catch (Exception e) {
                    Logs.print(e);
                }
                // An exception makes this return -2.
                return -2;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                tasks.remove(getTaskKey(code, ACTION_DELETEFILE));
                sendPostBroadcast(ACTION_DELETEFILE, result.intValue(), code);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_DELETEFILE));
                sendCancelBroadcast(ACTION_DELETEFILE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_DELETEFILE), task);
    }

	/**
	 * ccd WebService后台任务管理接口.
	 */
    /**
     * WebService后台任务操作接口.
     * 
     * @param <T> 返回结果类型集合.
     */
    public static abstract class WebServiceListener<T> {
    	/**
    	 * 任务提交之前调用.
    	 */
    	public void onPre() {
    		
    	}
    	
    	/**
    	 * 任务提交之后调用.
    	 * @param code 服务器ID.
    	 * @param result 返回结果.
    	 */
    	public void onPost(String code, T result) {
    		
    	}
    	
    	/**
    	 * 任务列表提交之后调用.
    	 * @param code 服务器ID.
    	 * @param result 返回结果列表.
    	 */
    	public void onPost(String code, List<T> result) {
    		
    	}
    	
    	/**
    	 * 任务列表提交之后调用.
    	 * @param result 返回结果列表.
    	 */
    	public void onPost(List<T> result) {
    		
    	}
    }

	/**
	 * 恢复文件.
	 * @param fileIds 文件ID列表.
	 * @param code 服务器ID.
	 * @param l 任务操作接口.
	 */
	public void restoreFile(final List<Long> fileIds, final String code, final WebServiceListener<Integer> l) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_RESTOREFILE, code);
        		
        		if(l != null) {
        			l.onPre();
        		}
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				// Stays -2 for an empty list or an empty first reply.
				int result = -2;
				try {
				    String xml = null;
				    // 逐个处理，返回-1时继续处理下一个
					for (Long fileId : fileIds) {
						xml = WebServiceImpl.restoreFile(mContext, code, getHost(code), fileId);
						// An empty reply breaks before verifyXml, so no re-login is tried for it
						// and the previous result is kept.
						if (xml == null || xml.length() <= 0) {
							break;
						}
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.restoreFile(mContext, code, getHost(code), fileId);
						}
						result = Integer.parseInt(xml);
						// Only -1 continues to the next id; any other value ends the batch and is
						// returned.
						if (result != -1) {
							break;
						}
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_RESTOREFILE));
            	sendPostBroadcast(ACTION_RESTOREFILE, result.intValue(), code);
            	
        		if(l != null) {
        			l.onPost(code, result);
        		}
			}
			
			// Has no @Override, but still overrides AsyncTask.onCancelled because the signature
			// matches.
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_RESTOREFILE));
            	sendCancelBroadcast(ACTION_RESTOREFILE, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_RESTOREFILE), task);
	}
	
	/**
	 * 彻底删除文件.
	 * @param fileIds 文件ID列表.
	 * @param code 服务器ID.
	 * @param l 任务操作接口.
	 */
	public void completeDeleteFile(final List<Long> fileIds, final String code, final WebServiceListener<Integer> l) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_COMPLETEDELETEFILE, code);
        		
        		if(l != null) {
        			l.onPre();
        		}
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				// Same batch rule as restoreFile, applied to permanent deletion.
				int result = -2;
				try {
				    String xml = null;
				    // 逐个处理，返回-1时继续处理下一个
					for (Long fileId : fileIds) {
						xml = WebServiceImpl.completeDeleteFile(mContext, code, getHost(code), fileId);
						// An empty reply ends the batch before any re-login, keeping the prior
						// result.
						if (xml == null || xml.length() <= 0) {
							break;
						}
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.completeDeleteFile(mContext, code, getHost(code), fileId);
						}
						result = Integer.parseInt(xml);
						// Only -1 moves on to the next id; any other reply is returned at once.
						if (result != -1) {
							break;
						}
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_COMPLETEDELETEFILE));
            	sendPostBroadcast(ACTION_COMPLETEDELETEFILE, result.intValue(), code);
            	
        		if(l != null) {
        			l.onPost(code, result);
        		}
			}
			
			// Overrides onCancelled without the annotation, as in restoreFile.
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_COMPLETEDELETEFILE));
            	sendCancelBroadcast(ACTION_COMPLETEDELETEFILE, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_COMPLETEDELETEFILE), task);
	}
	
	/**
	 * 讨论组文件-复制.
	 * @param parentId 目标目录ID.
	 * @param fileId 文件ID.
	 * @param code 服务器ID.
	 */
	public void copyTalkFile(final long parentId, final long fileId, final String code) {
		// One talk file copied into parentId; broadcast only.
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_COPYTALKFILE, code);
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				try {
				    String xml = WebServiceImpl.copyTalkFile(mContext, code, getHost(code), parentId, fileId);
				    // An empty reply returns -2 before verifyXml, so no re-login is attempted for
				    // it.
				    if (xml == null || xml.length() <= 0) {
				        return -2;
				    }
				    if (verifyXml(xml, code)) {
				        xml = WebServiceImpl.copyTalkFile(mContext, code, getHost(code), parentId, fileId);
				    }
				    // The parsed int, or -2 through the catch when the reply is not a number.
				    return Integer.parseInt(xml);
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_COPYTALKFILE));
            	sendPostBroadcast(ACTION_COPYTALKFILE, result.intValue(), code);
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_COPYTALKFILE));
            	sendCancelBroadcast(ACTION_COPYTALKFILE, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_COPYTALKFILE), task);
	}
	
	/**
	 * 文件上传之前，预处理.
	 * @param parentId 父目录ID.
	 * @param fileName 文件名.
	 * @param fileLength 文件大小.
	 * @param code 服务器ID.
	 */
	public void prepareFileUpload(final long parentId, final String fileName, final long fileLength, final String code) {
		// Pre-upload call for one file name and length under parentId, reported only by broadcast.
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_PREPAREFILEUPLOAD, code);
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				try {
				    String xml = WebServiceImpl.prepareFileUpload(mContext, code, getHost(code), parentId, fileName, fileLength);
				    // An empty reply gives -2 with no re-login attempt.
				    if (xml == null || xml.length() <= 0) {
				        return -2;
				    }
				    if (verifyXml(xml, code)) {
				        xml = WebServiceImpl.prepareFileUpload(mContext, code, getHost(code), parentId, fileName, fileLength);
				    }
				    // The int reply of the single, possibly retried, request.
				    return Integer.parseInt(xml);
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_PREPAREFILEUPLOAD));
            	sendPostBroadcast(ACTION_PREPAREFILEUPLOAD, result.intValue(), code);
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_PREPAREFILEUPLOAD));
            	sendCancelBroadcast(ACTION_PREPAREFILEUPLOAD, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_PREPAREFILEUPLOAD), task);
	}
	
	/**
	 * 增加文件夹.
	 * @param parentId 目标目录ID.
	 * @param name 文件夹名称.
	 * @param code 服务器ID.
	 * @param l 任务操作接口.
	 */
	public void addFolder(final long parentId, final String name, final String code, final WebServiceListener<Integer> l) {
		// Creates a folder under parentId and reports the int reply, or -2, to the broadcast and
		// then the listener.
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_ADDFOLDER, code);
        		
        		if(l != null) {
        			l.onPre();
        		}
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				try {
				    String xml = WebServiceImpl.addFolder(mContext, code, getHost(code), parentId, name);
                    // An empty reply returns -2 at once, without a re-login.
                    if (xml == null || xml.length() <= 0) {
                        return -2;
                    }
                    if (verifyXml(xml, code)) {
                        xml = WebServiceImpl.addFolder(mContext, code, getHost(code), parentId, name);
                    }
                    return Integer.parseInt(xml);
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDFOLDER));
                sendPostBroadcast(ACTION_ADDFOLDER, result.intValue(), code);
            	
        		if(l != null) {
        			l.onPost(code, result);
        		}
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDFOLDER));
                sendCancelBroadcast(ACTION_ADDFOLDER, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_ADDFOLDER), task);
	}
	
	/**
	 * 复制文件夹.
	 * @param parentId 目标目录ID.
	 * @param folderIds 文件夹ID列表.
	 * @param code 服务器ID.
	 */
	public void copyFolder(final long parentId, final List<Long> folderIds, final String code) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_COPYFOLDER, code);
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				// Stays -2 for an empty folder list or an empty first reply.
				int result = -2;
				try {
				    String xml = null;
				    // 逐个处理，返回-1时继续处理下一个
					for (Long folderId : folderIds) {
					    xml = WebServiceImpl.copyFolder(mContext, code, getHost(code), parentId, folderId);
						// An empty reply ends the batch with the previous folder's result.
						if (xml == null || xml.length() <= 0) {
							break;
						}
						if (verifyXml(xml, code)) {
						    xml = WebServiceImpl.copyFolder(mContext, code, getHost(code), parentId, folderId);
						}
						result = Integer.parseInt(xml);
						// Only -1 lets the next folder id be sent.
						if (result != -1) {
							break;
						}
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_COPYFOLDER));
            	sendPostBroadcast(ACTION_COPYFOLDER, result.intValue(), code);
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_COPYFOLDER));
            	sendCancelBroadcast(ACTION_COPYFOLDER, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_COPYFOLDER), task);
	}
	
	/**
	 * 移动文件夹到目标目录.
	 * @param parentId 目标目录ID.
	 * @param folderIds 文件夹ID列表.
	 * @param code 服务器ID.
	 */
	public void moveFolder(final long parentId, final List<Long> folderIds, final String code) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_MOVEFOLDER, code);
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				// Same batch rule as copyFolder for moving folders into parentId.
				int result = -2;
				try {
				    String xml = null;
				    // 逐个处理，返回-1时继续处理下一个
					for (Long folderId : folderIds) {
					    xml = WebServiceImpl.moveFolder(mContext, code, getHost(code), parentId, folderId);
						if (xml == null || xml.length() <= 0) {
							break;
						}
						if (verifyXml(xml, code)) {
						    xml = WebServiceImpl.moveFolder(mContext, code, getHost(code), parentId, folderId);
						}
						result = Integer.parseInt(xml);
						// Any reply other than -1 ends the batch, so the remaining folders are not
						// moved.
						if (result != -1) {
							break;
						}
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_MOVEFOLDER));
            	sendPostBroadcast(ACTION_MOVEFOLDER, result.intValue(), code);
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_MOVEFOLDER));
            	sendCancelBroadcast(ACTION_MOVEFOLDER, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_MOVEFOLDER), task);
	}
	
	/**
	 * 重命名文件夹.
	 * @param folderId 文件夹ID.
	 * @param name 文件夹名.
	 * @param code 服务器ID.
	 * @param l 任务操作接口.
	 */
	public void renameFolder(final long folderId, final String name, final String code, final WebServiceListener<Integer> l) {
		// Renames one folder and reports the int reply, or -2.
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_RENAMEFOLDER, code);
        		
        		if(l != null) {
        			l.onPre();
        		}
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.renameFolder(mContext, code, getHost(code), folderId, name);
					 // An empty reply returns -2 before any re-login.
					 if (xml == null || xml.length() <= 0) {
	                        return -2;
	                    }
	                    if (verifyXml(xml, code)) {
	                        xml = WebServiceImpl.renameFolder(mContext, code, getHost(code), folderId, name);
	                    }
	                    return Integer.parseInt(xml);
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_RENAMEFOLDER));
            	sendPostBroadcast(ACTION_RENAMEFOLDER, result.intValue(), code);
            	
        		if(l != null) {
        			l.onPost(code, result);
        		}
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_RENAMEFOLDER));
            	sendCancelBroadcast(ACTION_RENAMEFOLDER, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_RENAMEFOLDER), task);
	}
	
	/**
	 * 删除文件夹.
	 * @param folderIds 文件夹ID列表.
	 * @param code 服务器ID.
	 */
	public void deleteFolder(final List<Long> folderIds, final String code) {
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
        	@Override
        	protected void onPreExecute() {
        		sendPrepareBroadcast(ACTION_DELETEFOLDER, code);
        	}
        	
			@Override
			protected Integer doInBackground(Void... params) {
				// Stays -2 for an empty list or an empty first reply.
				int result = -2;
				try {
				    String xml = null;
				    // 逐个处理，返回-1时继续处理下一个
					for (Long folderId : folderIds) {
					    xml = WebServiceImpl.deleteFolder(mContext, code, getHost(code), folderId);
						if (xml == null || xml.length() <= 0) {
							break;
						}
						if (verifyXml(xml, code)) {
						    xml = WebServiceImpl.deleteFolder(mContext, code, getHost(code), folderId);
						}
						result = Integer.parseInt(xml);
						// Only -1 continues; e.g. replies -1 then 2 for two folders return 2.
						if (result != -1) {
							break;
						}
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_DELETEFOLDER));
            	sendPostBroadcast(ACTION_DELETEFOLDER, result.intValue(), code);
			}
			
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_DELETEFOLDER));
            	sendCancelBroadcast(ACTION_DELETEFOLDER, code);
            }
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_DELETEFOLDER), task);
	}

    
    
    /**
     * 恢复指定文件夹
     * 
     * @param folderIds 要恢复的文件夹编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void restoreFolder(final List<Long> folderIds, 
    		final String type, 
    		final WebServiceListener<Integer> l) {
    	// type is used as the server code throughout: for the host, the re-login, the broadcasts
    	// and the task key.
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_RESTOREFOLDER, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                // Declared outside the try, so the catch can reset it to -2 and one return covers
                // both paths.
                int result = -2;
    			try {
                    for (Long folderId : folderIds) {
    					String xml = WebServiceImpl.restoreFolder(mContext, type, getHost(type), folderId);
    					// A non-empty reply is verified and parsed; an empty one hits the else
    					// branch and ends the batch.
    					if (xml != null && xml.length() > 0) {
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.restoreFolder(mContext, type, getHost(type), folderId);
    						}
    						result = Integer.parseInt(xml);
    						// Only -1 moves on to the next folder id.
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					// Any exception, including a null id failing to unbox, resets the batch result
					// to -2.
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_RESTOREFOLDER));
    			sendPostBroadcast(ACTION_RESTOREFOLDER, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_RESTOREFOLDER));
    			sendCancelBroadcast(ACTION_RESTOREFOLDER, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_RESTOREFOLDER), task);
    }
    
    
    /**
     * 永久删除指定文件夹
     * 
     * @param folderIds 要删除的文件夹编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void completeDeleteFolder(final List<Long> folderIds, 
    		final String type, 
    		final WebServiceListener<Integer> l) {
    	// Permanent deletion keyed, like restoreFolder, by type as the server code.
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_COMPLETEDELETEFOLDER, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                int result = -2;
    			try {
                    for (Long folderId : folderIds) {
    					// One request per folder id, in list order.
    					String xml = WebServiceImpl.completeDeleteFolder(mContext, type, getHost(type), folderId);
    					if (xml != null && xml.length() > 0) {
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.completeDeleteFolder(mContext, type, getHost(type), folderId);
    						}
    						result = Integer.parseInt(xml);
    						// Any reply other than -1 ends the batch and is returned.
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					// An exception discards any earlier per-id result and reports -2.
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_COMPLETEDELETEFOLDER));
    			sendPostBroadcast(ACTION_COMPLETEDELETEFOLDER, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_COMPLETEDELETEFOLDER));
    			sendCancelBroadcast(ACTION_COMPLETEDELETEFOLDER, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_COMPLETEDELETEFOLDER), task);
    }
    
    
    /**
     * 共享文件(分享)
     * 
     * @param fileId 文件编号
     * @param uIdStr 人员编号
     * @param rightsStr 角色编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void setFileShare(final long fileId, final String uIdStr, final String rightsStr, 
    		final String type, final WebServiceListener<Integer> l) {
    	// Sends one share setting: fileId plus the uIdStr and rightsStr strings, unchanged on both
    	// attempts; type serves as the server code.
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_SETFILESHARE, type);
    			if (l != null) l.onPre();
    		}
    		
    		@Override
    		protected Integer doInBackground(Void... params) {
    			int result = -2;
    			try {
    				String xml = WebServiceImpl.setFileShare(mContext, type, getHost(type), fileId, uIdStr, rightsStr);
    				if (xml != null && xml.length() > 0) {
	    				if (verifyXml(xml, type)) {
	    					xml = WebServiceImpl.setFileShare(mContext, type, getHost(type), fileId, uIdStr, rightsStr);
	    				}
	    				// A non-numeric reply goes to the catch and leaves -2.
	    				result = Integer.parseInt(xml);
    				}
				} catch (Exception e) {
					Logs.print(e);
				}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_SETFILESHARE));
    			sendPostBroadcast(ACTION_SETFILESHARE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_SETFILESHARE));
    			sendCancelBroadcast(ACTION_SETFILESHARE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_SETFILESHARE), task);
    }
    
    
    /**
     * 共享文件夹(分享)
     * 
     * @param folderId 文件夹编号
     * @param uIdStr 人员编号
     * @param rightsStr 角色编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void setFolderShare(final long folderId, final String uIdStr, final String rightsStr, 
    		final String type, final WebServiceListener<Integer> l) {
    	// Folder counterpart of setFileShare, with the same arguments and flow.
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_SETFOLDERSHARE, type);
    			if (l != null) l.onPre();
    		}
    		
    		@Override
    		protected Integer doInBackground(Void... params) {
    			int result = -2;
    			try {
    				String xml = WebServiceImpl.setFolderShare(mContext, type, getHost(type), folderId, uIdStr, rightsStr);
    				if (xml != null && xml.length() > 0) {
	    				if (verifyXml(xml, type)) {
	    					xml = WebServiceImpl.setFolderShare(mContext, type, getHost(type), folderId, uIdStr, rightsStr);
	    				}
	    				// The int reply, or -2 when it is empty or cannot be parsed.
	    				result = Integer.parseInt(xml);
    				}
				} catch (Exception e) {
					Logs.print(e);
				}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_SETFOLDERSHARE));
    			sendPostBroadcast(ACTION_SETFOLDERSHARE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_SETFOLDERSHARE));
    			sendCancelBroadcast(ACTION_SETFOLDERSHARE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_SETFOLDERSHARE), task);
    }
    
    
    /**
     * 添加文件到收藏夹
     * 
     * @param fileIds 文件编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void addFileFavorite(final List<Long> fileIds, 
    		final String type, final WebServiceListener<Integer> l) {
    	// Adds each file id to favorites, one request per id, with type as the server code.
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_ADDFILEFAVORITE, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                int result = -2;
    			try {
                    for (Long fileId : fileIds) {
    					String xml = WebServiceImpl.addFileFavorite(mContext, type, getHost(type), fileId);
    					if (xml != null && xml.length() > 0) {
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.addFileFavorite(mContext, type, getHost(type), fileId);
    						}
    						result = Integer.parseInt(xml);
    						// Only -1 moves to the next id; any other reply ends the batch.
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_ADDFILEFAVORITE));
    			sendPostBroadcast(ACTION_ADDFILEFAVORITE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_ADDFILEFAVORITE));
    			sendCancelBroadcast(ACTION_ADDFILEFAVORITE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_ADDFILEFAVORITE), task);
    }
    
    
    /**
     * 添加文件夹到收藏夹
     * 
     * @param folderIds 文件夹编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void addFolderFavorite(final List<Long> folderIds, 
    		final String type, final WebServiceListener<Integer> l) {
    	// Folder counterpart of addFileFavorite.
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_ADDFOLDERFAVORITE, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                int result = -2;
    			try {
                    for (Long folderId : folderIds) {
    					String xml = WebServiceImpl.addFolderFavorite(mContext, type, getHost(type), folderId);
    					if (xml != null && xml.length() > 0) {
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.addFolderFavorite(mContext, type, getHost(type), folderId);
    						}
    						result = Integer.parseInt(xml);
    						// Only -1 continues; any other reply is returned.
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_ADDFOLDERFAVORITE));
    			sendPostBroadcast(ACTION_ADDFOLDERFAVORITE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_ADDFOLDERFAVORITE));
    			sendCancelBroadcast(ACTION_ADDFOLDERFAVORITE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_ADDFOLDERFAVORITE), task);
    }
    
    
    /**
     * 从收藏夹中删除文件
     * 
     * @param fileIds 文件编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void delFileFavorite(final List<Long> fileIds, 
    		final String type, final WebServiceListener<Integer> l) {
    	// Removes each file id from favorites, one request per id.
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_DELFILEFAVORITE, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                int result = -2;
    			try {
                    for (Long fileId : fileIds) {
    					String xml = WebServiceImpl.delFileFavorite(mContext, type, getHost(type), fileId);
    					if (xml != null && xml.length() > 0) {
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.delFileFavorite(mContext, type, getHost(type), fileId);
    						}
    						result = Integer.parseInt(xml);
    						// Only -1 continues to the next id.
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_DELFILEFAVORITE));
    			sendPostBroadcast(ACTION_DELFILEFAVORITE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_DELFILEFAVORITE));
    			sendCancelBroadcast(ACTION_DELFILEFAVORITE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_DELFILEFAVORITE), task);
    }
    
    
    /**
     * 从收藏夹中删除文件夹
     * 
     * @param folderIds 文件夹编号
     * @param type 资源连接类型
     * @param l 监听接口
     */
    public void delFolderFavorite(final List<Long> folderIds, 
    		final String type, final WebServiceListener<Integer> l) {
    	// Removes each folder id from favorites, one request per id.
    	AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
    		@Override
    		protected void onPreExecute() {
    			sendPrepareBroadcast(ACTION_DELFOLDERFAVORITE, type);
    			if (l != null) l.onPre();
    		}

    		@Override
    		protected Integer doInBackground(Void... params) {
                int result = -2;
    			try {
                    for (Long folderId : folderIds) {
    					String xml = WebServiceImpl.delFolderFavorite(mContext, type, getHost(type), folderId);
    					if (xml != null && xml.length() > 0) {
    						if (verifyXml(xml, type)) {
    	    					xml = WebServiceImpl.delFolderFavorite(mContext, type, getHost(type), folderId);
    						}
    						result = Integer.parseInt(xml);
    						// Only -1 continues to the next id.
    						if (result != -1) break;
    					} else {
    						break;
    					}
					}
    			} catch (Exception e) {
    				Logs.print(e);
					result = -2;
    			}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			tasks.remove(getTaskKey(type, ACTION_DELFOLDERFAVORITE));
    			sendPostBroadcast(ACTION_DELFOLDERFAVORITE, result.intValue(), type);
    			if (l != null) l.onPost(type, result);
    		}
    		
    		@Override
    		protected void onCancelled() {
    			tasks.remove(getTaskKey(type, ACTION_DELFOLDERFAVORITE));
    			sendCancelBroadcast(ACTION_DELFOLDERFAVORITE, type);
    		}
    	};
    	task.execute();
    	tasks.put(getTaskKey(type, ACTION_DELFOLDERFAVORITE), task);
    }

	public void addFileInterest(final List<Long> fileIds, final String code, final WebServiceListener<Integer> l){
		// Marks each file id as an interest, one request per id, under the given code.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDFILEINTEREST, code);
				if (l != null) {
					l.onPre();
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					int result = -2;
					String xml;
					// Unboxing each Long to long means a null id throws a NullPointerException,
					// which the catch turns into -2.
					for (long fileId : fileIds) {
						xml = WebServiceImpl.addFileInterest(mContext, code, getHost(code), fileId);
						if (xml != null && xml.length() > 0) {
							if (verifyXml(xml, code)) {
								xml = WebServiceImpl.addFileInterest(mContext, code, getHost(code), fileId);
							}
							result = Integer.parseInt(xml);
							// -1 skips the break and goes on to the next id. Any other reply, or
							// an empty one, falls through to the break below.
							if (result == -1) {
								continue;
							}
						}
						// Reached on an empty reply or on any value other than -1, so result keeps
						// the last parsed value.
						break;
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDFILEINTEREST));
				sendPostBroadcast(ACTION_ADDFILEINTEREST, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDFILEINTEREST));
				sendCancelBroadcast(ACTION_ADDFILEINTEREST, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_ADDFILEINTEREST), task);
	}

	public void addFolderInterest(final List<Long> folderIds, final String code, final WebServiceListener<Integer> l){
		// Folder counterpart of addFileInterest, with the same loop and break rules.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_ADDFOLDERINTEREST, code);
				if (l != null) {
					l.onPre();
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					int result = -2;
					String xml;
					for (long folderId : folderIds) {
						xml = WebServiceImpl.addFolderInterest(mContext, code, getHost(code), folderId);
						if (xml != null && xml.length() > 0) {
							if (verifyXml(xml, code)) {
								xml = WebServiceImpl.addFolderInterest(mContext, code, getHost(code), folderId);
							}
							result = Integer.parseInt(xml);
							// -1 continues with the next folder; anything else reaches the break.
							if (result == -1) {
								continue;
							}
						}
						break;
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_ADDFOLDERINTEREST));
				sendPostBroadcast(ACTION_ADDFOLDERINTEREST, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_ADDFOLDERINTEREST));
				sendCancelBroadcast(ACTION_ADDFOLDERINTEREST, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_ADDFOLDERINTEREST), task);
	}

	public void delFileInterest(final List<Long> fileIds, final String code, final WebServiceListener<Integer> l){
		// Removes each file interest, one request per id, with the same -1-continues rule.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_DELFILEINTEREST, code);
				if (l != null) {
					l.onPre();
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					int result = -2;
					String xml;
					for (long fileId : fileIds) {
						xml = WebServiceImpl.delFileInterest(mContext, code, getHost(code), fileId);
						if (xml != null && xml.length() > 0) {
							if (verifyXml(xml, code)) {
								xml = WebServiceImpl.delFileInterest(mContext, code, getHost(code), fileId);
							}
							result = Integer.parseInt(xml);
							// Only -1 skips the break below.
							if (result == -1) {
								continue;
							}
						}
						break;
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_DELFILEINTEREST));
				sendPostBroadcast(ACTION_DELFILEINTEREST, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_DELFILEINTEREST));
				sendCancelBroadcast(ACTION_DELFILEINTEREST, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_DELFILEINTEREST), task);
	}

	public void delFolderInterest(final List<Long> folderIds, final String code, final WebServiceListener<Integer> l){
		// Removes each folder interest, one request per id.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_DELFOLDERINTEREST, code);
				if (l != null) {
					l.onPre();
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					int result = -2;
					String xml;
					for (long folderId : folderIds) {
						xml = WebServiceImpl.delFolderInterest(mContext, code, getHost(code), folderId);
						if (xml != null && xml.length() > 0) {
							if (verifyXml(xml, code)) {
								xml = WebServiceImpl.delFolderInterest(mContext, code, getHost(code), folderId);
							}
							result = Integer.parseInt(xml);
							// Only -1 continues; an empty reply also falls through to the break.
							if (result == -1) {
								continue;
							}
						}
						break;
					}
					return result;
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_DELFOLDERINTEREST));
				sendPostBroadcast(ACTION_DELFOLDERINTEREST, result.intValue(), code);
				if (l != null) {
					l.onPost(code, result);
				}
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_DELFOLDERINTEREST));
				sendCancelBroadcast(ACTION_DELFOLDERINTEREST, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_DELFOLDERINTEREST), task);
	}

	public void lockFile(final long fileId, final int clientType, final String code, final WebServiceListener<EditLockBizInfo> l){
		// Requests an edit lock on one file and returns the parsed EditLockBizInfo.
		AsyncTask<Void, Void, EditLockBizInfo> task = new AsyncTask<Void, Void, EditLockBizInfo>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_LOCKFILE, code);
				if (l != null) {
					l.onPre();
				}
			}
			@Override
			protected EditLockBizInfo doInBackground(Void... params) {
				try {
					// clientType is passed unchanged on both attempts.
					String xml = WebServiceImpl.lockFile(mContext, code, getHost(code), fileId, clientType);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.lockFile(mContext, code, getHost(code), fileId, clientType);
						}
						return ParserUtils.toObjectInfo(EditLockBizInfo.class, xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				// null after an empty reply or an exception.
				return null;
			}

			@Override
			protected void onPostExecute(EditLockBizInfo result) {
				tasks.remove(getTaskKey(code, ACTION_LOCKFILE));
				// Always a STEP_END broadcast, even when result is null; this call never sends
				// STEP_ERROR.
				sendPostBroadcast(ACTION_LOCKFILE, result, code);
				if (l != null) {
					l.onPost(code, result);
				}
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_LOCKFILE));
				sendCancelBroadcast(ACTION_LOCKFILE, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_LOCKFILE), task);
	}
	
	public void unlockFile(final long fileId, final int clientType, final String code){
		// Releases the edit lock on one file; reported only by broadcast.
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				sendPrepareBroadcast(ACTION_UNLOCKFILE, code);
			}
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String xml = WebServiceImpl.unlockFile(mContext, code, getHost(code), fileId, clientType);
					if (xml != null && xml.length() > 0) {
						if (verifyXml(xml, code)) {
							xml = WebServiceImpl.unlockFile(mContext, code, getHost(code), fileId, clientType);
						}
						// The int reply, or -2 through the catch when it is not a number.
						return Integer.parseInt(xml);
					}
				} catch (Exception e) {
					Logs.print(e);
				}
				return -2;
			}

			@Override
			protected void onPostExecute(Integer result) {
				tasks.remove(getTaskKey(code, ACTION_UNLOCKFILE));
				sendPostBroadcast(ACTION_UNLOCKFILE, result.intValue(), code);
			}
			@Override
			protected void onCancelled() {
				tasks.remove(getTaskKey(code, ACTION_UNLOCKFILE));
				sendCancelBroadcast(ACTION_UNLOCKFILE, code);
			}
		};
		task.execute();
		tasks.put(getTaskKey(code, ACTION_UNLOCKFILE), task);
	}

	/**
	 * Blocking form of getTalkByTalkId: the same request, re-login and talkBizHandle step, run on
	 * the calling thread with no broadcasts, listener or task entry. Returns null on an empty
	 * reply or failure.
	 */
	public TalkBizInfo getTalkByTalkId_NoAsync(final long talkId, final String code) {
		TalkBizInfo talkBizInfo = null;
		try {
			String xml = WebServiceImpl.getTalkByTalkId(mContext, code, getHost(code), talkId);
			if (xml != null && xml.length() > 0) {
				if (verifyXml(xml, code)) {
					xml = WebServiceImpl.getTalkByTalkId(mContext, code, getHost(code), talkId);
				}
				talkBizInfo = ParserUtils.toObjectInfo(TalkBizInfo.class, xml);
				// Adds the cross-server file and folder lookups, each a further blocking request.
				talkBizInfo = talkBizHandle(talkBizInfo, code);
			}
		} catch (Exception e) {
			Logs.print(e);
		}
		return talkBizInfo;
	}

	/**
	 * Blocking workshop list that, unlike getWorkshopList, runs talkBizHandle over every item.
	 */
	public ArrayList<TalkBizInfo> getWorkshopList_NoAsync(final String code) {
		ArrayList<TalkBizInfo> list = null;
		try {
			String xml = WebServiceImpl.getWorkshopList(mContext, code, getHost(code));
			if (xml != null && xml.length() > 0) {
				if (verifyXml(xml, code)) {
					xml = WebServiceImpl.getWorkshopList(mContext, code, getHost(code));
				}
				list = ParserUtils.toObjectList(TalkBizInfo.class, xml);
				// len is read once before the loop, and each slot is overwritten with whatever
				// talkBizHandle returns for it.
				int len = list.size();
				for (int i = 0 ; i < len; i++) {
					list.set(i, talkBizHandle(list.get(i), code));
				}
				// Returns the processed list; the final return below covers empty replies and
				// exceptions.
				return list;
			}
		} catch (Exception e) {
			Logs.print(e);
		}
		return list;
	}

	/**
	 * Fills in details for a talk's files and folders that sit on another server or lack a name,
	 * by asking the server each item belongs to. Runs synchronously, with one request per such
	 * item.
	 */
	TalkBizInfo talkBizHandle(TalkBizInfo talkBizInfo, String code) {
		// A null input is returned unchanged.
		if (talkBizInfo == null) return talkBizInfo;
		// Finds the talk's own server by code.
		ServerInfo serverInfo = getServerInfo(code);
		if (serverInfo != null) {
			// Replaces talkBizInfo with the value getTalkBizInfo returns for the talk and its
			// server's numeric id.
			talkBizInfo = TalkBizInfo.getTalkBizInfo(talkBizInfo, serverInfo.getServerId());
		}
		List<TalkBizFileInfo> files = talkBizInfo.getFileList();
		List<TalkBizFolderInfo> folders = talkBizInfo.getFolderList();
		if (files != null) {
			TalkBizFileInfo fileInfo;
			ServerInfo fserverInfo;
			boolean otherServer, missingName;
			int len = files.size();
			for (int i = 0; i < len; i++) {
				fileInfo = files.get(i);
				// otherServer compares the file's server id with the talk's server id. A talk on
				// server 1 holding a file tagged 2 gives true.
				otherServer = serverInfo.getServerId() != fileInfo.getServerId();
				// True only for a positive file id with a null name; an empty name does not count.
				missingName = fileInfo.getFileId() > 0 && fileInfo.getFileName() == null;
				// The file's own server must be found in serverList by id before any fetch
				// happens.
				fserverInfo = getServerInfo(fileInfo.getServerId());
				if ((otherServer || missingName) && fserverInfo != null) {
					try {
						// This fetch has no verifyXml step, so a script-wrapped reply goes
						// straight to the parser.
						String xml = WebServiceImpl.getFileInfo(mContext, fserverInfo.getServerCode(), getHost(fserverInfo.getServerCode()), fileInfo.getFileId());
						BaseBizExInfo baseBizExInfo = ParserUtils.toObjectInfo(BaseBizExInfo.class, xml);
						// Fields are copied only when the reply's fid equals the requested file
						// id. Asking for 30 and getting 31 leaves the entry unchanged.
						if (baseBizExInfo != null && baseBizExInfo.getFid() == fileInfo.getFileId()) {
							fileInfo.setFileName(baseBizExInfo.getFName());
							fileInfo.setParentFolderId(baseBizExInfo.getParentFolderId());
							fileInfo.setVersion(baseBizExInfo.getVersion());
							fileInfo.setShared(baseBizExInfo.getIsShareSetting());
							// Writes the same, now updated, object back into its slot.
							files.set(i, fileInfo);
						}
					} catch (Exception e) {
						Logs.print(e);
					}
				}
			}
		}
		if (folders != null) {
			TalkBizFolderInfo folderInfo;
			ServerInfo fserverInfo;
			boolean otherServer, missingName;
			int len = folders.size();
			for (int i = 0; i < len; i++) {
				folderInfo = folders.get(i);
				// Same server comparison for folders as for files.
				otherServer = serverInfo.getServerId() != folderInfo.getServerId();
				// True only for a positive folder id whose name is null.
				missingName = folderInfo.getFolderId() > 0 && folderInfo.getFolderName() == null;
				fserverInfo = getServerInfo(folderInfo.getServerId());
				if ((otherServer || missingName) && fserverInfo != null) {
					try {
						// Fetches from the folder's own server through getFolderInfo, again
						// without verifyXml.
						String xml = WebServiceImpl.getFolderInfo(mContext, fserverInfo.getServerCode(), getHost(fserverInfo.getServerCode()), folderInfo.getFolderId());
						BaseBizExInfo baseBizExInfo = ParserUtils.toObjectInfo(BaseBizExInfo.class, xml);
						// Folders copy name, parent and share flag; unlike files there is no
						// version.
						if (baseBizExInfo != null && baseBizExInfo.getFid() == folderInfo.getFolderId()) {
							folderInfo.setFolderName(baseBizExInfo.getFName());
							folderInfo.setParentFolderId(baseBizExInfo.getParentFolderId());
							folderInfo.setShared(baseBizExInfo.getIsShareSetting());
							folders.set(i, folderInfo);
						}
					} catch (Exception e) {
						// A failed lookup is logged and the folder keeps its existing values.
						Logs.print(e);
					}
				}
			}
		}
		// The lists were edited in place, so these setters pass back the same list objects that
		// were read above.
		talkBizInfo.setFileList(files);
		talkBizInfo.setFolderList(folders);
		return talkBizInfo;
	}
}
