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

public class WebServiceManager {
	public static final String CLASS_NAME = WebServiceManager.class.getName();
	
	public static final String KEY_CODE = "code";
	public static final String KEY_STEP = "step";
	public static final String KEY_RESULT = "result";
	
	/**
	 * Step values sent under KEY_STEP: prepare before a call, end with a result, cancel, or error.
	 */
	public static final int STEP_PREPARE = 1;
	public static final int STEP_END = 2;
	public static final int STEP_CANCEL = 3;
	public static final int STEP_ERROR = 4;
	
	/**
	 * Action names are prefixed with the full class name so they do not clash with other apps' or
	 * classes' broadcast actions.
	 */
	public static final String ACTION_LOGIN = CLASS_NAME + "ACTION_LOGIN";
	public static final String ACTION_CHECKVERSION = CLASS_NAME + "ACTION_CHECKVERSION";
	public static final String ACTION_CLEANDEVICEDONE = CLASS_NAME + "ACTION_CLEANDEVICEDONE";
	
	public static final String ACTION_GETUSERTREEITEMLIST = CLASS_NAME + "ACTION_GETUSERTREEITEMLIST";
	public static final String ACTION_GETUSERLIST = CLASS_NAME + "ACTION_GETUSERLIST";
	public static final String ACTION_GETONLINELIST = CLASS_NAME + "ACTION_GETONLINELIST";
	public static final String ACTION_SETLANGUAGE = CLASS_NAME + "ACTION_SETLANGUAGE";
	
	public static final String ACTION_GETMYLASTVISIT = CLASS_NAME + "ACTION_GETMYLASTVISIT";
	public static final String ACTION_GETLOGLISTALL = CLASS_NAME + "ACTION_GETLOGLISTALL";
	public static final String ACTION_GETLOGLISTUSER = CLASS_NAME + "ACTION_GETLOGLISTUSER";
	public static final String ACTION_GETLOGLISTGROUP = CLASS_NAME + "ACTION_GETLOGLISTGROUP";
	public static final String ACTION_GETFILELOGLISTFROM = CLASS_NAME + "ACTION_GETFILELOGLISTFROM";
	public static final String ACTION_GETFOLDERLOGLISTFROM = CLASS_NAME + "ACTION_GETFOLDERLOGLISTFROM";
	
	public static final String ACTION_ADDWORKSHOP = CLASS_NAME + "ACTION_ADDWORKSHOP";
	public static final String ACTION_SETUPWORKSHOP = CLASS_NAME + "ACTION_SETUPWORKSHOP";
	public static final String ACTION_QUITWORKSHOP = CLASS_NAME + "ACTION_QUITWORKSHOP";
	public static final String ACTION_CHANGEWORKSHOPNAME = CLASS_NAME + "ACTION_CHANGEWORKSHOPNAME";
	public static final String ACTION_DELWORKSHOP = CLASS_NAME + "ACTION_DELWORKSHOP";
	public static final String ACTION_GETTALKBYUSERID = CLASS_NAME + "ACTION_GETTALKBYUSERID";
	public static final String ACTION_GETTALKBYTALKID = CLASS_NAME + "ACTION_GETTALKBYTALKID";
	
	public static final String ACTION_GETWORKSHOPLIST = CLASS_NAME + "ACTION_GETWORKSHOPLIST";
	public static final String ACTION_GETMSGLISTBEFORE = CLASS_NAME + "ACTION_GETMSGLISTBEFORE";
	public static final String ACTION_GETMSGLISTAFTER = CLASS_NAME + "ACTION_GETMSGLISTAFTER";
	public static final String ACTION_ADDTALKMSG = CLASS_NAME + "ACTION_ADDTALKMSG";
	public static final String ACTION_ADDCITEFILE = CLASS_NAME + "ACTION_ADDCITEFILE";
	public static final String ACTION_ADDCITEFOLDER = CLASS_NAME + "ACTION_ADDCITEFOLDER";
	public static final String ACTION_ADDTALKFILE = CLASS_NAME + "ACTION_ADDTALKFILE";
	public static final String ACTION_ADDTALKIMAGE = CLASS_NAME + "ACTION_ADDTALKIMAGE";
	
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
	
	public static final String ACTION_SOLVECONFLICT = CLASS_NAME + "ACTION_SOLVECONFLICT";
	public static final String ACTION_CLEANRECYCLE = CLASS_NAME + "ACTION_CLEANRECYCLE";
	public static final String ACTION_COPYFILE = CLASS_NAME + "ACTION_COPYFILE";
	public static final String ACTION_MOVEFILE = CLASS_NAME + "ACTION_MOVEFILE";
	public static final String ACTION_RENAMEFILE = CLASS_NAME + "ACTION_RENAMEFILE";
	public static final String ACTION_DELETEFILE = CLASS_NAME + "ACTION_DELETEFILE";
	public static final String ACTION_RESTOREFILE = CLASS_NAME + "ACTION_RESTOREFILE";
	public static final String ACTION_COMPLETEDELETEFILE = CLASS_NAME + "ACTION_COMPLETEDELETEFILE";
	
	public static final String ACTION_COPYTALKFILE = CLASS_NAME + "ACTION_COPYTALKFILE";
	public static final String ACTION_PREPAREFILEUPLOAD = CLASS_NAME + "ACTION_PREPAREFILEUPLOAD";
	
	public static final String ACTION_ADDFOLDER = CLASS_NAME + "ACTION_ADDFOLDER";
	public static final String ACTION_COPYFOLDER = CLASS_NAME + "ACTION_COPYFOLDER";
	public static final String ACTION_MOVEFOLDER = CLASS_NAME + "ACTION_MOVEFOLDER";
	public static final String ACTION_RENAMEFOLDER = CLASS_NAME + "ACTION_RENAMEFOLDER";
	public static final String ACTION_DELETEFOLDER = CLASS_NAME + "ACTION_DELETEFOLDER";
	public static final String ACTION_RESTOREFOLDER = CLASS_NAME + "ACTION_RESTOREFOLDER";
	public static final String ACTION_COMPLETEDELETEFOLDER = CLASS_NAME + "ACTION_COMPLETEDELETEFOLDER";
	
	public static final String ACTION_SETFILESHARE = CLASS_NAME + "ACTION_SETFILESHARE";
	public static final String ACTION_SETFOLDERSHARE = CLASS_NAME + "ACTION_SETFOLDERSHARE";
	
	public static final String ACTION_ADDFILEFAVORITE = CLASS_NAME + "ACTION_ADDFILEFAVORITE";
	public static final String ACTION_ADDFOLDERFAVORITE = CLASS_NAME + "ACTION_ADDFOLDERFAVORITE";
	public static final String ACTION_DELFILEFAVORITE = CLASS_NAME + "ACTION_DELFILEFAVORITE";
	public static final String ACTION_DELFOLDERFAVORITE = CLASS_NAME + "ACTION_DELFOLDERFAVORITE";
	
	public static final String ACTION_ADDFILEINTEREST = CLASS_NAME + "ACTION_ADDFILEINTEREST";
	public static final String ACTION_ADDFOLDERINTEREST = CLASS_NAME + "ACTION_ADDFOLDERINTEREST";
	public static final String ACTION_DELFILEINTEREST = CLASS_NAME + "ACTION_DELFILEINTEREST";
	public static final String ACTION_DELFOLDERINTEREST = CLASS_NAME + "ACTION_DELFOLDERINTEREST";
	
	public static final String ACTION_LOCKFILE = CLASS_NAME + "ACTION_LOCKFILE";
	public static final String ACTION_UNLOCKFILE = CLASS_NAME + "ACTION_UNLOCKFILE";
	
	static WebServiceManager manager;

	ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;
	ConcurrentHashMap<String, ServerInfo> serverList;

	Context mContext;

	private WebServiceManager(Context context) {
		mContext = context;
		tasks = new ConcurrentHashMap<String, AsyncTask<?, ?, ?>>();
		serverList = new ConcurrentHashMap<String, ServerInfo>();
		// The server map is filled before the constructor returns, so the first caller of
		// getInstance already sees the stored server list.
		updateServerList(context);
	}

	/**
	 * Double-checked lazy creation of the single instance. Only the first caller's Context is
	 * kept, so later calls with another Context still get the manager bound to the first one.
	 */
	public static WebServiceManager getInstance(Context context) {
		if (manager == null) {
			synchronized (WebServiceManager.class) {
				if (manager == null) {
					manager = new WebServiceManager(context);
				}
			}
		}

		return manager;
	}

	/**
	 * Cancels only the task stored under this server code and action; an unknown pair or an
	 * already cancelled task is ignored. Passing true interrupts the worker thread if it is
	 * running.
	 */
	public synchronized void cancel(String action, String code) {
		String taskKey = getTaskKey(code, action);
		AsyncTask<?, ?, ?> task = tasks.get(taskKey);
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}

	/**
	 * Returns the live map, not a copy, so callers see later refreshes and can change its
	 * contents.
	 */
	public synchronized ConcurrentHashMap<String, ServerInfo> getServerList() {
		return serverList;
	}

	/**
	 * Clears and refills the map under the instance lock so two refreshes cannot interleave.
	 * Readers of the concurrent map outside the lock may briefly see it empty or part filled.
	 */
	public synchronized void updateServerList(Context context) {
		serverList.clear();
		List<ServerInfo> list = HostUtils.getServerList(context);
		for (ServerInfo info : list) {
			serverList.put(info.getServerCode(), info);
		}
		
	}

	/**
	 * Replaces the whole map with the given list; a later entry with a repeated server code
	 * overwrites the earlier one.
	 */
	public synchronized void updateServerList(List<ServerInfo> list) {
		serverList.clear();
		for (ServerInfo info : list) {
			serverList.put(info.getServerCode(), info);
		}
	}
	
	/**
	 * Returns null when no server is stored under this code.
	 */
	private ServerInfo getServerInfo(String code) {
		ServerInfo info = null;
		if (serverList != null) {
			info = serverList.get(code);
		}
		return info;
	}
	
	/**
	 * Linear search by numeric server id; the first match in the map's iteration order wins, and
	 * null is returned if none matches.
	 */
	private ServerInfo getServerInfo(long id) {
		ServerInfo info = null;
		if(serverList != null) {
			Iterator<Map.Entry<String, ServerInfo>> iterator = serverList.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, ServerInfo> next = iterator.next();
				if(id == next.getValue().getServerId()) {
					info = next.getValue();
					break;
				}
			}
		}
		return info;
	}

	/**
	 * Every broadcast carries the server code and a step so receivers of a shared action can tell
	 * which server and which phase it belongs to.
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

	/**
	 * The end step carries the result under KEY_RESULT; the overloads differ only in how the
	 * result type is written into the Intent.
	 */
	void sendPostBroadcast(String action, Serializable result, String code) {
		Intent end = new Intent(action);
		end.putExtra(KEY_CODE, code);
		end.putExtra(KEY_STEP, STEP_END);
		end.putExtra(KEY_RESULT, result);
		mContext.sendBroadcast(end);
	}

	void sendPostBroadcast(String action, Parcelable result, String code) {
		Intent end = new Intent(action);
		end.putExtra(KEY_CODE, code);
		end.putExtra(KEY_STEP, STEP_END);
		end.putExtra(KEY_RESULT, result);
		mContext.sendBroadcast(end);
	}

	void sendPostBroadcast(String action, ArrayList<Parcelable> result, String code) {
		Intent end = new Intent(action);
		end.putExtra(KEY_CODE, code);
		end.putExtra(KEY_STEP, STEP_END);
		// A list of Parcelables needs the dedicated list extra so receivers can read it back as an
		// ArrayList.
		end.putParcelableArrayListExtra(KEY_RESULT, result);
		mContext.sendBroadcast(end);
	}

	void sendPostBroadcast(String action, boolean result, String code) {
		Intent end = new Intent(action);
		end.putExtra(KEY_CODE, code);
		end.putExtra(KEY_STEP, STEP_END);
		end.putExtra(KEY_RESULT, result);
		mContext.sendBroadcast(end);
	}

	void sendPostBroadcast(String action, int result, String code) {
		Intent end = new Intent(action);
		end.putExtra(KEY_STEP, STEP_END);
		end.putExtra(KEY_CODE, code);
		end.putExtra(KEY_RESULT, result);
		mContext.sendBroadcast(end);
	}
	
	// A response wrapped in <script> tags triggers a fresh login; returns true once that login succeeded.
	private boolean verifyXml(String xml, String code) throws Exception {
		// Only a body that both starts with "<script>" and ends with "</script>" counts as an
		// expired session; a partial match, or any other body, returns false without logging in
		// again.
		boolean pass = xml.startsWith("<script>") && xml.endsWith("</script>");
		if (pass) {
			String username = LoginedUser.getLoginName(mContext);
			String password = LoginedUser.getLoginPassword(mContext);
			String deviceName = AppUtils.getDeviceName();
			String deviceSerialNumber = AppUtils.getSerialNumber(mContext);
			// The session being refreshed is the main server's when code matches the stored main
			// code, so 0 is passed; any other server logs in with the main account's id from
			// StateManager.
			long mainId = code.equals(PreferencesUtils.getMainCode(mContext)) ? 0l : StateManager.getMainId(mContext);
			
			String result = WebServiceImpl.login(mContext, code, getHost(code),
									 username, password,deviceName,deviceSerialNumber, mainId);
			
			if(result != null && result.length() > 0) {
				AccountInfo info = ParserUtils.toObjectInfo(AccountInfo.class, result);
				// An account id of zero or less means the login was refused; the language is sent
				// only after a positive id, so a failed login leaves the server state untouched.
				if(info.getAccountID() > 0) {
					String language = PreferencesUtils.getLanguage(mContext);
					// The language is pushed to the server again because the fresh session does
					// not keep the setting made under the old one.
					setLanguage(language, code);
					return true;
				}
			}
		}

		return false;
	}
	
	private String getTaskKey(String code, String action) {
		// Tasks are keyed as "code:action", so the same action can run at once on different
		// servers while a second run on the same server shares one slot in tasks.
		return new StringBuilder().append(code).append(":").append(action)
				.toString();
	}
	
	private String getHost(String code) {
		// A code absent from the map passes a null ServerInfo to HostUtils.getWebServiceURL.
		ServerInfo serverInfo = serverList.get(code);
		return HostUtils.getWebServiceURL(serverInfo, mContext);
	}

}
