/*
 * Keeps one long-lived push connection per server code and turns each frame the server sends into
 * local broadcasts. A connection is either a raw TCP socket read by its own SocketThread, or a
 * WebSocket whose binary frames arrive through PushWebSocketListener. Both paths read a
 * SendHeaderInfo header, compare its check digit with one computed from the header fields, and
 * pass the frame to pushTypeHandler. That handler dispatches by push type to a reader, which
 * parses the body, announces it both as an Intent and through MessageHandler, and usually
 * acknowledges it with writePmResponse. All per-server state lives in parallel ConcurrentHashMaps
 * keyed by server code, and abort clears them together. A Handler timer rechecks every registered
 * server once a minute and reconnects any server that has not sent a type-1 frame recently.
 */
package com.bradarel.service.push;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.NetworkVerify;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.comm.PmLoginInfo;
import com.bradarel.model.comm.SendHeaderInfo;
import com.bradarel.model.comm.SendInfoClientUpdate;
import com.bradarel.model.comm.SendInfoFileChange;
import com.bradarel.model.comm.SendInfoFileLock;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileUnLockRequest;
import com.bradarel.model.comm.SendInfoFolderChange;
import com.bradarel.model.comm.SendInfoInterestNotify;
import com.bradarel.model.comm.SendInfoMsg;
import com.bradarel.model.comm.SendResponseInfo;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.ByteUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.VersionUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息推送服务
 * 
 */
public class PushService extends Service {
	
	/**
	 * ACTION_START expects a Serializable ServerInfo under DATA_SERVERINFO. ACTION_RESTART takes
	 * an optional DATA_SERVERCODE string. ACTION_STOP marks a normal exit and stops the service.
	 */
	public final static String ACTION_START = "com.bradarel.service.PushService.ACTION_START";
	public final static String ACTION_STOP = "com.bradarel.service.PushService.ACTION_STOP";
	public final static String ACTION_RESTART = "com.bradarel.service.PushService.ACTION_RESTART";

	/**
	 * 服务停止信号
	 */
	public final static String BROADCAST_EXIT = "com.bradarel.service.PushService.BROADCAST_EXIT";

	/**
	 * 服务强制下线
	 */
	public final static String BROADCAST_FORCE_USER_OFFLINE = "com.bradarel.service.PushService.BROADCAST_FORCE_USER_OFFLINE";
	
	/**
	 * 接收消息
	 */
	public final static String BROADCAST_TALK_MSG = "com.bradarel.service.PushService.BROADCAST_TALK_MSG";
	/**
	 * 创建会话
	 */
	public final static String BROADCAST_GET_TALK = "com.bradarel.service.PushService.BROADCAST_GET_TALK";
	/**
	 * 版本更新
	 */
	public final static String BROADCAST_VERSION_UPDATE = "com.bradarel.service.PushService.BROADCAST_VERSION_UPDATE";
	/**
	 * 关注提醒
	 */
	public final static String BROADCAST_INTEREST_NOTIFY = "com.bradarel.service.PushService.BROADCAST_INTEREST_NOTIFY";

	/**
	 * 文件夹或者文件修改
	 */
	public final static String BROADCAST_FOLDER_OR_FILE_CHANGE = "com.bradarel.service.PushService.BROADCAST_FOLDER_OR_FILE_CHANGE";
	
	/**
	 * 用户上线，下线
	 */
	public final static String BROADCAST_USER_ONLINE_OFFLINE = "com.bradarel.service.PushService.BROADCAST_USER_ONLINE_OFFLINE";
	
	/**
	 * 文件锁
	 */
	public final static String BROADCAST_FILE_LOCK = "com.bradarel.service.PushService.BROADCAST_FILE_LOCK";
	
	/**
	 * 文件解锁
	 */
	public final static String BROADCAST_FILE_UNLOCK = "com.bradarel.service.PushService.BROADCAST_FILE_UNLOCK";


	/**
	 * 服务器在线
	 */
	public final static String BROADCAST_SERVER_ONLINE = "com.bradarel.service.PushService.BROADCAST_SERVER_ONLINE";
	/**
	 * 服务器下线
	 */
	public final static String BROADCAST_SERVER_OFFLINE = "com.bradarel.service.PushService.BROADCAST_SERVER_OFFLINE";

	/**
	 * 用户ID
	 */
	public final static String DATA_USERID = "userId";

	/**
	 * 会话ID
	 */
	public final static String DATA_TALKID = "talkId";
	
	/**
	 * 登录终端类型
	 */
	public final static String DATA_CLIENTTYPE = "clientType";
	
	/**
	 * 是否为初次连接
	 */
	public final static String DATA_INIT = "init";

    /**
     * Key for the server code; almost every bundle built here carries it. ACTION_RESTART also
     * reads it to limit reconnection to one server.
     */
    public final static String DATA_SERVERCODE = "code";

	/**
	 * Extra key under which ACTION_START passes the ServerInfo to register.
	 */
	public final static String DATA_SERVERINFO = "serverInfo";

	public final static String DATA_ONLINE_USER_STRING = "users";
	
	/**
	 * 文件锁广播数据key
	 */
	public final static String DATA_FILELOCK_INFO = "fileInfo";
	
	/**
	 * 文件解锁广播数据key
	 */
	public final static String DATA_FILEUNLOCK_FILEID = "fileId";
	
	/**
	 * 关注文件变更广播数据key 
	 */
	public final static String DATA_CHANGE_PARENT_ID = "parentId";
	
	/**
	 * 会话消息广播数据key 
	 */
	public final static String DATA_TALK_MSG_INFO = "msgInfo";

	/**
	 * 关注消息广播数据key
	 */
	public final static String DATA_INTEREST_INFO = "interestInfo";

	private static final String TAG = PushService.class.getName();

    /**
     * Period of timerTask in milliseconds: 60 000, one health check per minute.
     */
    private static final long KEEP_ALIVE_INTERVAL = 1000 * 60;
	
	/**
	 * Connect timeout in milliseconds, used both for the TCP connect and for the WebSocket
	 * connect.
	 */
	private static final int SOCKET_CONNCTION_TIMEOUT = 5 * 1000;

    /**
     * Attempt cap for initSocket and initWebSocket. They retry while the per-code count in
     * countList is below this value. The count only goes back to zero on success, so three
     * failures in a row leave it at 3, and each later call then makes a single attempt.
     */
    private static final int CONN_MAX = 3;

	/**
	 * Freshness window in milliseconds for isConnected: a heartbeat older than 10 000 ms counts as
	 * lost.
	 */
	private static final int SOCKET_CONNCTION_NORMAL = 10 * 1000;
	
	/**
	 * Created when the service is constructed, so it is bound to that thread's looper, and
	 * timerTask runs there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * 连接线程列表
	 */
	private ConcurrentHashMap<String, Thread> mThreadList;
	
	/**
	 * Servers registered by ACTION_START, keyed by server code. The timer, onDestroy and
	 * forceUserOffline iterate it; entries are only removed by the clear in forceUserOffline.
	 */
	private ConcurrentHashMap<String, ServerInfo> serverList;

	/**
	 * Open TCP sockets per code. initSocket adds an entry only after the login packet is written;
	 * abort removes it.
	 */
	private ConcurrentHashMap<String, Socket> socketList;
	
	/**
	 * Input stream for each socket in socketList. SocketThread and the readers parse frames from
	 * it; it is set and removed together with the socket.
	 */
	private ConcurrentHashMap<String, InputStream> socketInList;
	
	/**
	 * Output stream for each socket in socketList. writePmResponse writes acknowledgements to it.
	 */
	private ConcurrentHashMap<String, OutputStream> socketOutList;

	/**
	 * Open WebSocket connections per code. initWebSocket adds an entry after sending the login;
	 * abort removes it.
	 */
	private ConcurrentHashMap<String, WebSocketConnecter> webSocketList;
	
	/**
	 * A key is present while that code's SocketThread loop should keep reading. abort removes the
	 * key, and the loop exits at its next check.
	 */
	private ConcurrentHashMap<String, Boolean> runList;
	
	/**
	 * Connection attempt counter per code, shared by both transports for the CONN_MAX retry limit.
	 */
	private ConcurrentHashMap<String, Integer> countList;
	
	/**
	 * Time of the last type-1 frame per code, in milliseconds; only readConnectionFromSocket
	 * writes it.
	 */
	private ConcurrentHashMap<String, Long> lastTimeList;
	
	/**
	 * Once set by ACTION_STOP or by a forced version update, every SocketThread closes at its next
	 * header. Nothing resets it during this service instance.
	 */
	private boolean isNormalExit;

	/**
	 * 推送接收线程
	 *
	 */
	final class SocketThread extends Thread {
		/**
		 * Server this thread connects to; its server code keys every map entry the thread touches.
		 */
		ServerInfo serverInfo;

		/**
		 * Passed as DATA_INIT in the online broadcast. connect passes true, reConnect passes
		 * false.
		 */
		boolean init;

		public SocketThread(ServerInfo serverInfo, boolean init) {
			this.serverInfo = serverInfo;
			this.init = init;
		}

		@Override
		public void run() {
			String code = serverInfo.getServerCode();
			Logs.v(TAG, "start SocketThread  code:" + code);
			// Blocks through up to CONN_MAX connect attempts. On success socketInList holds this
			// code's stream, which the loop below reads.
			if (initSocket(serverInfo)) {
				// 连接上
				sendServerStateBroadcast(true ,init , code);
				// The flag is set only after the online broadcast, and the while condition depends
				// on it. Without it the loop would never run.
				runList.put(code, true);
				// Each pass blocks in fromBytes until a whole header arrives. So a removal of the
				// flag by abort only takes effect after the next header arrives or the read fails.
				while (runList.get(code) != null) {
					try {
						// 获取消息头
						SendHeaderInfo headInfo = ByteUtils.fromBytes(code, socketInList.get(code),
								SendHeaderInfo.class);
						int pushType = headInfo.getPushType();
						long identity = headInfo.getIdentity();
						int pushLenth = headInfo.getPushLength();
						int checkDigit = headInfo.getCheckDigit();
						// Check digit computed from the three header fields, each with its own
						// helper. A frame is handled only when this equals the checkDigit the
						// server sent.
						int countCheckDigit = ByteUtils.getIntCheckDigit(pushType, 1)
								+ ByteUtils.getLongCheckDigit(identity) + ByteUtils.getIntCheckDigit(pushLenth, 2);
						// An all-zero header whose computed digit is also zero is read as the
						// server closing the stream.
						boolean isClosed = (pushType == 0 && identity == 0 && pushLenth == 0 && checkDigit == 0 && countCheckDigit == 0);
						// isNormalExit is only seen here, after a header arrives, so a thread
						// blocked on a read does not stop until data comes or the socket closes.
						if (isNormalExit || isClosed) {
							Log.i(TAG, "SocketThread isClosed");
							abort(code);
							break;
						}
						// On a mismatch the payload is not consumed, so the next header read
						// starts at whatever bytes follow this header.
						if (countCheckDigit == checkDigit) {
							pushTypeHandler(pushType, identity, pushLenth, socketInList.get(code), code);
						}
					} catch (Exception e) {
						// 读取失败（连接已断开）
						abort(code);
						break;
					}
				}
				Log.i(TAG, "SocketThread Destroy... ");
			} else {
				// 连接不上
				sendServerStateBroadcast(false , init, code);
			}
		}
	}

	/**
	 * Once a minute, reconnects every registered server whose connection object is missing or
	 * closed, or whose heartbeat is stale.
	 */
	private final Runnable timerTask = new Runnable() {

		@Override
		public void run() {
			for (Map.Entry<String, ServerInfo> entry : serverList.entrySet()) {
				String code = entry.getKey();
				// Also false for a server that never received a type-1 frame. Such a server is
				// reconnected on every tick until heartbeats arrive.
				boolean isNormal = isConnected(code);
				Log.d(TAG, "TimerTask code:" + code + "  isNormal:" + isNormal);
				if (isWebSocket(code)) {
					WebSocketConnecter webSocket = webSocketList.get(code);
					Logs.i(TAG, "webSocket:"+ webSocket);
					if (webSocket == null || webSocket.isClosed() || !isNormal) {
						// reConnect runs on its own thread, so the loop goes straight on to the
						// next server.
						reConnect(code);
						continue;
					}
				} else {
					Socket socket = socketList.get(code);
					Logs.i(TAG, "socket:"+ socket);
					if ((socket == null || socket.isClosed() || !isNormal)) {
						reConnect(code);
						continue;
					}
				}
			}
			// Reposts itself on every run. stopKeepAlives removes the pending post, which ends the
			// cycle.
			handler.postDelayed(timerTask, KEEP_ALIVE_INTERVAL);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound: returns no binder.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "PushService onCreate");
		startForeground(0, new Notification());
		// All maps are created before the timer starts, so timerTask and onStart always find them
		// non-null.
		serverList = new ConcurrentHashMap<String, ServerInfo>();
		socketList = new ConcurrentHashMap<String, Socket>();
		socketInList = new ConcurrentHashMap<String, InputStream>();
		socketOutList = new ConcurrentHashMap<String, OutputStream>();
		mThreadList = new ConcurrentHashMap<String, Thread>();
		runList = new ConcurrentHashMap<String, Boolean>();
		webSocketList = new ConcurrentHashMap<String, WebSocketConnecter>();
		countList = new ConcurrentHashMap<String, Integer>();
		lastTimeList = new ConcurrentHashMap<String, Long>();
		// The first health check runs one minute after creation.
		startKeepAlives();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "PushService onDestroy");
		stopForeground(true);
		// Each abort closes one connection and broadcasts that server as offline.
		for (Map.Entry<String, ServerInfo> entry : serverList.entrySet()) {
			abort(entry.getKey());
		}
		stopKeepAlives();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.v(TAG, "PushService onStart");
		// A null intent stops the service without touching any connection.
		if (intent == null) {
			stopSelf();
		} else {
			String actionName = intent.getAction();
			Log.i(TAG, "onStart actionName=" + actionName);
			// An empty or missing action is ignored.
			if (actionName == null || "".equals(actionName)) {
				return;
			}

			if (actionName.equals(ACTION_START)) {
				// 初始化消息接收
				Serializable serializable = intent.getSerializableExtra(PushService.DATA_SERVERINFO);
				if (serializable != null) {
					ServerInfo serverInfo = (ServerInfo) serializable;
					synchronized (serverList) {
						// Registering the same code again replaces its ServerInfo.
						serverList.put(serverInfo.getServerCode(), serverInfo);
					}
					// With connect mode 0 the server is only registered here. The next timerTask
					// tick finds no fresh heartbeat and calls reConnect for it.
					if (StateManager.getConnectMode(serverInfo.getServerCode(), getApplicationContext()) != 0) {
						connect(serverInfo);
					}
				}
			} else if (serverList != null && actionName.equals(ACTION_RESTART)) {
				// With a code, only that server is reconnected; without one, every registered
				// server is.
				String serverCode = intent.getStringExtra(PushService.DATA_SERVERCODE);
				if (serverCode != null) {
					reConnect(serverCode);
				} else {
					for (String code : serverList.keySet()) {
						reConnect(code);
					}
				}
			}
			// Checked apart from the chain above. stopSelf leads to onDestroy, which aborts every
			// server.
			if (actionName.equals(ACTION_STOP)) {
				isNormalExit = true;
				stopSelf();
			}
		}
	}

	/**
	 * Reads the stored mode on every call, so abort and writePmResponse pick a transport by the
	 * current mode, not by how the connection was opened.
	 */
	boolean isWebSocket(String serverCode) {
		// 连接模式 5 为 WebSocket 代理连接
		return StateManager.getConnectMode(serverCode, getApplicationContext()) == 5;
	}

	/**
	 * 发起推送连接
	 */
	private void connect(final ServerInfo serverInfo) {
		final String code = serverInfo.getServerCode();
		// initWebSocket blocks in connectBlocking, so it runs on a new thread. A live, open
		// WebSocket for the code means nothing is done.
		if (isWebSocket(code)) {
			WebSocketConnecter wc = webSocketList.get(code);
			if (wc == null || wc.isClosed()) {
				new Thread() {
					@Override
					public void run() {
						if (initWebSocket(serverInfo)) {
							sendServerStateBroadcast(true, true,code);
						} else {
							sendServerStateBroadcast(false, true,code);
						}
					};
				}.start();
			}
		} else {
			// A new SocketThread starts only when no thread is registered for the code or its read
			// loop is not marked running.
			if (mThreadList.get(code) == null || runList.get(code) == null) {
				SocketThread thread = new SocketThread(serverInfo, true);
				thread.start();
				mThreadList.put(code, thread);
			}
		}
	}

	/**
	 * 重连
	 */
	private void reConnect(final String code) {
		// Runs off the calling thread because NetworkVerify and the connect both block.
		new Thread() {
			@Override
			public void run() {
				ServerInfo serverInfo = serverList.get(code);
				int mode;
				// The main server and contact servers are checked by different NetworkVerify
				// calls. Either way the result is the connect mode used below.
				boolean isMain = code.equals(StateManager.getMainCode(getApplicationContext()));
				if (isMain) {
					mode = NetworkVerify.verifyMainServer(getApplication(), serverInfo);
				} else {
					mode = NetworkVerify.verifyContactServer(getApplication(), serverInfo);
				}
				Logs.i(TAG, "reConnect code:" + code + " connectmode:" + mode);
				// Tears down any current connection first, which also sends an offline broadcast,
				// before opening the new one.
				abort(code);
				// Mode 5 is the WebSocket mode, as in isWebSocket. Any other mode gets a new
				// SocketThread with init false.
				if (mode == 5) {
					if (initWebSocket(serverInfo)) {
						sendServerStateBroadcast(true,false,code);
					} else {
						sendServerStateBroadcast(false,false,code);
					}
				} else {
					SocketThread thread = new SocketThread(serverInfo, false);
					thread.start();
					mThreadList.put(code, thread);
				}
			}
		}.start();
	}

	/**
	 * Example: a heartbeat at 100 000 ms and a current time of 109 000 ms give 9 000, within the
	 * window, so the result is true. At 111 000 ms the result is false.
	 */
	private boolean isConnected(String code) {
		boolean result = false;
		Long lastTime = lastTimeList.get(code);
		if (lastTime != null) {
			long nowTime =  System.currentTimeMillis();
			Log.i(TAG, code + "  nowTime:" + nowTime + " lastTime:" + lastTime + "  isNormal:" + (nowTime - lastTime));
			if (nowTime - lastTime <= SOCKET_CONNCTION_NORMAL) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 推送反馈
	 * 
	 * @param responseType
	 *            反馈类型
	 * @param identity
	 *            唯一标识 或 总长
	 */
	private boolean writePmResponse(int responseType, long identity, String code) {
		// Builds a SendResponseInfo from the response type and the identity, then writes it over
		// the connection for the code. Returns false when no open connection exists or when
		// sending throws.
		try {
			if (isWebSocket(code)) {
				WebSocketConnecter webSocket = webSocketList.get(code);
				if (webSocket == null || webSocket.isClosed()) {
					return false;
				}
				SendResponseInfo sendResponseInfo = new SendResponseInfo(responseType, identity);
				final byte[] bytes = ByteUtils.toBytes(sendResponseInfo);
				webSocket.send(bytes);

			} else {
				Socket socket = socketList.get(code);
				if (socket == null || socket.isClosed()) {
					return false;
				}
				SendResponseInfo sendResponseInfo = new SendResponseInfo(responseType, identity);
				final byte[] bytes = ByteUtils.toBytes(sendResponseInfo);
				OutputStream socketOut = socketOutList.get(code);
				// Called from the socket's reader thread or the WebSocket callback thread, so
				// writes for one code come from whichever thread is handling a frame.
				socketOut.write(bytes);
				socketOut.flush();
			}
		}
		catch (Exception e) {
			Log.w(TAG, "writePmResponse responseType:" + responseType + "   Exception: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * 关闭socket，及相应资源
	 */
	private void abort(String code) {
		// A null code does nothing and sends no broadcast.
		if (code != null) {
			if (isWebSocket(code)) {
				WebSocketConnecter webSocket = webSocketList.get(code);
				try {
					if (webSocket != null) {
						webSocket.close();
					}
					Log.v(TAG, code + " stop websocket , websocket is close");
				} catch (Exception e) {
					Log.e(TAG, code + " stop websocket fail");
				} finally {
					webSocketList.remove(code);
				}
			} else {
				try {
					// The flag is removed before the socket closes. Closing makes the reader's
					// blocked read fail, and with the flag already gone the read loop will not
					// continue.
					runList.remove(code);
					Socket socket = this.socketList.get(code);
					if (socket != null) {
						// Both directions are shut down before close. A failure in any step skips
						// the rest and is only logged.
						socket.shutdownOutput();
						socket.shutdownInput();
						socket.close();
					}
					Log.v(TAG, code + " stop socket , socket is close");
				} catch (Exception e) {
					Log.e(TAG, code + " stop socket fail");
				} finally {
					socketList.remove(code);
					socketInList.remove(code);
					socketOutList.remove(code);
					mThreadList.remove(code);
				}
			}
			// The offline broadcast is sent on every call, even when nothing for this code was
			// open.
			sendServerStateBroadcast(false, false,code);
		}
	}

	private void startKeepAlives() {
		handler.postDelayed(timerTask, KEEP_ALIVE_INTERVAL);
	}

	private void stopKeepAlives() {
		handler.removeCallbacks(timerTask);
	}

	/**
	 * 发送初始化
	 * 
	 * @return 是否成功
	 */
	private boolean initSocket(ServerInfo serverInfo) {
		// The login name, password and host must all be non-null. Otherwise the method returns
		// false without counting an attempt.
		String hostAddr = HostUtils.getHost(serverInfo, getApplicationContext());
		int hostPort = serverInfo.getPushPort();
		String userName = LoginedUser.getLoginName(getApplication());
		String thePassword = LoginedUser.getLoginPassword(getApplication());
		Logs.v(TAG, "initSocket  host:" + hostAddr + " port:" + hostPort + " loginName:" + userName);
		if (userName != null && thePassword != null && hostAddr != null) {
			Socket socket;
			String code = serverInfo.getServerCode();
			try {
				// Example: the first call stores 1; after a failure the retry stores 2, and so on.
				Integer count = countList.get(code);
				if (count == null) {
					count = 1;
				} else {
					count++;
				}
				countList.put(code, count);
				// A new socket on every attempt, with a 5 000 ms connect timeout.
				socket = new Socket();
				socket.connect(new InetSocketAddress(hostAddr, hostPort), SOCKET_CONNCTION_TIMEOUT);
				InputStream socketIn = socket.getInputStream();
				OutputStream socketOut = socket.getOutputStream();

				String serialNumber = AppUtils.getSerialNumber(getApplicationContext());
				// When the serial number is the empty string, the Android ID is sent instead.
				if (!"".equals(serialNumber)) {

				} else {
					serialNumber = AppUtils.getAndroidID(getApplicationContext());
				}
				boolean isMainServer = serverInfo.getServerCode().equals(PreferencesUtils.getMainCode(getApplication()));
				long mainId;
				// The main server is sent id 0; any other server is sent the id StateManager holds
				// for the main server.
				if (isMainServer) {
					mainId = 0L;
				} else {
					mainId = StateManager.getMainId(getApplicationContext());
				}
				// Success here only means the login bytes were written. The server's verdict comes
				// later as push type 18 or 19, which are only logged.
				PmLoginInfo info = new PmLoginInfo(2, mainId, userName, thePassword, VersionUtils.getCurVersion(), serialNumber);
				final byte[] bytes = ByteUtils.toBytes(info);
				socketOut.write(bytes);
				socketOut.flush();
				Log.i(TAG, socket + "  serverId=" + mainId + " socket connection success"
						+ " userName=" + userName + " clientVersion=" + info.getClientVersion());

				countList.remove(code);
				// The maps are filled only after the login is written, so other methods never see
				// a connection that has not logged in.
				socketList.put(code, socket);
				socketInList.put(code, socketIn);
				socketOutList.put(code, socketOut);
			} catch (Exception e) {
				Logs.print(e);
				// The first three types are subclasses of IOException, so any IOException counts
				// as a network error; other exceptions fail at once.
				boolean networkError = (e instanceof SocketTimeoutException || e instanceof UnknownHostException
						|| e instanceof ConnectException || e instanceof IOException);
				Integer count = countList.get(code);
				// Example: count 1 fails and retries, count 2 fails and retries, count 3 fails and
				// returns false.
				if (networkError && count != null && count < CONN_MAX) {
					return initSocket(serverInfo);
				}
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean initWebSocket(final ServerInfo serverInfo) {
		String code = serverInfo.getServerCode();
		WebSocketConnecter webSocket;
		try {
			String userName = LoginedUser.getLoginName(getApplication());
			String thePassword = LoginedUser.getLoginPassword(getApplication());
			// Without stored credentials the method returns false and counts no attempt.
			if (userName != null && thePassword != null) {
				Integer count = countList.get(code);
				if (count == null) {
					count = 1;
				} else {
					count++;
				}
				countList.put(code, count);
				// The URL comes from HostUtils using the server code and the WebSocket push port.
				String hostAddr = HostUtils.getPoxyURL(code, serverInfo.getPushPortWs());
				webSocket = WebSocketConnecter.getInstance(hostAddr, WebSocketConnecter.DraftMode.Draft_17);
				// The listener is attached before connecting, so every event for this connection
				// reaches PushWebSocketListener with this code.
				webSocket.setOnEventListener(new PushWebSocketListener(code));
				webSocket.setConnectTimeout(SOCKET_CONNCTION_TIMEOUT);
				if (!webSocket.connectBlocking()) {
					// Only a false result from connectBlocking is retried. An exception goes to
					// the catch block and returns false without a retry.
					if (countList.get(code) != null && countList.get(code) < CONN_MAX) {
						return initWebSocket(serverInfo);
					}
					return false;
				} else {
					String serialNumber = AppUtils.getSerialNumber(getApplicationContext());
					if (!"".equals(serialNumber)) {

					} else {
						serialNumber = AppUtils.getAndroidID(getApplicationContext());
					}
					boolean isMainServer = serverInfo.getServerCode().equals(PreferencesUtils.getMainCode(getApplication()));
					long mainId;
					if (isMainServer) {
						mainId = 0L;
					} else {
						mainId = StateManager.getMainId(getApplicationContext());
					}
					PmLoginInfo info = new PmLoginInfo(2, mainId, userName, thePassword, VersionUtils.getCurVersion(), serialNumber);
					final byte[] bytes = ByteUtils.toBytes(info);
					webSocket.send(bytes);
					Log.i(TAG, "  serverId=" + mainId + " webSocket connection " + webSocket.isOpen()
							+ " userName=" + userName + " clientVersion=" + info.getClientVersion());

					countList.remove(code);
					// Stored only after the login is sent. Until then timerTask and
					// writePmResponse see no WebSocket for the code.
					webSocketList.put(code, webSocket);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * 接收数据处理
	 * 
	 * @param pushType
	 *            推送的消息类型
	 * @param identity
	 *            唯一标识 或 总长
	 * @param pushLenth
	 *            推送内容的长度
	 * @param in
	 *            输入流
	 * @return 是否成功
	 */
	private boolean pushTypeHandler(int pushType, long identity, long pushLenth, InputStream in, String code) {
		// Both callers ignore the result. It stays false for types 18 and 19, which are only
		// logged.
		boolean result = false;
		switch (pushType) {
			case 0:
				// Type 0 is only acknowledged, with response type 1.
				result = readExceptionDataFromSocket(identity, code);
				break;
			case 1:
				// 连接
				result = readConnectionFromSocket(identity, code);
				break;
			case 2:
				// 接收消息
				result = readMessageDataFromSocket(in, identity, code);
				break;
			case 3:
				// 接收创建会话
				result = readTalkDataFromScoket(identity, identity, code);
				break;
			case 4:
				// 用户上线下线
				result = readOnlineDataFromSocket(in, identity, code);
				break;
			case 5:
				// 用户强制下线
				result = forceUserOffline(identity, code);
				break;
			case 6:
				// 关注提醒
				result = readInterestNotifyFromSocket(in, identity, code);
				break;
			case 7:
				// 文件改变提醒
				result = readFileChangeFromSocket(in, identity, code);
				break;
			case 8:
				// 文件夹改变提醒
				result = readFolderChangeFromSocket(in, identity, code);
				break;
			case 9:
				// 取消绑定
				result = readEraseDeviceFromSocket(identity, code);
				break;
			case 10:
				// 版本更新
				result = readVersionUpdateFromSocket(in, identity, code);
				break;
			case 11:
				// Type 11 sends the exit broadcast and no acknowledgement.
				result = readDeleteUserFromSocket(identity);
				break;
			case 12:
				// 文件锁
				result = readFileLockFromSocket(in, identity, code);
				break;
			case 13:
				// 文件解锁
				result = readFileUnLockFromSocket(identity, code);
				break;
			case 14:
				// 申请文件解锁
				result = readApplyFileUnLockFromSocket(in, identity, code);
				break;
			case 18:
				Logs.v(TAG, code + " 推送服务登录成功");
				break;
			case 19:
				Logs.v(TAG, code + " 推送服务登录失败");
				break;
			default:
				// Any other type has its body skipped by its length, so the stream stays aligned
				// for the next header.
				result = readOtherTypeDataFromScoket(pushLenth, identity, in);
				break;
		}
		return result;
	}

	/**
	 * 链接验证
	 * 
	 * @param identity
	 *            合法码
	 * @return 是否成功
	 */
	private boolean readConnectionFromSocket(long identity, String code) {
		// Heartbeat handler. It is the only writer of lastTimeList, so isConnected reports healthy
		// only while type-1 frames arrive at least every 10 000 ms. The frame is echoed with
		// response type 1.
		boolean result = true;
		try {
			long lastTime = System.currentTimeMillis();
			lastTimeList.put(code, lastTime);

			boolean isSuc = writePmResponse(1, identity, code);
			if (!isSuc) {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;

	}

	/**
	 * 获得异常信息
	 * 
	 * @param identity
	 *            合法码
	 * @return 是否成功
	 */
	private boolean readExceptionDataFromSocket(long identity, String code) {
		// Nothing is read beyond the header; the identity is echoed with response type 1.
		boolean result = true;
		try {
			boolean isSuc = writePmResponse(1, identity,code);
			if (!isSuc) {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * 获得消息信息
	 * 
	 * @param in
	 *            输入流
	 * @param identity
	 *            合法码
	 * @return 是否成功
	 */
	private boolean readMessageDataFromSocket(InputStream in, long identity, String code) {
		try {
			// A message may arrive split into packageSize pieces that follow one another with no
			// header between them.
			SendInfoMsg msgInfo = ByteUtils.fromBytes(code, in, SendInfoMsg.class);
			String originalContent = msgInfo.getContent();
			int packageSize = msgInfo.getPackageSize();
			// Example: packageSize 3 reads two more pieces and joins the three contents in order.
			// A size of 0 or 1 reads none. All other fields come from the first piece.
			for (int i = 0; i < packageSize - 1; i++) {
				SendInfoMsg nextMsgInfo = ByteUtils.fromBytes(code, in, SendInfoMsg.class);
				originalContent += nextMsgInfo.getContent();
			}
			msgInfo.setContent(originalContent);

			Log.i(TAG, "msgId=" + msgInfo.getMsgId() + " msgType=" + msgInfo.getMsgType() + " talkId="
					+ msgInfo.getTalkId() + " userId=" + msgInfo.getUserId() + " content=" + msgInfo.getContent()
					+ " sendTime=" + msgInfo.getSentTime() + " userName=" + msgInfo.getUserName() + " packageSize="
					+ msgInfo.getPackageSize());
			// The message is broadcast before the acknowledgement. A failed acknowledgement
			// returns false, but the broadcast has already gone out.
			sendPmMsgBroadcast(msgInfo, code);// 发送消息广播
			return writePmResponse(2, identity, code);// 写入返回标识
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 创建会话
	 * 
	 * @param talkId
	 *            会话ID
	 * @param identity
	 *            合法码
	 * @return 是否成功
	 */
	private boolean readTalkDataFromScoket(long talkId, long identity,String code) {
		try {
			// The talk id is broadcast, then the frame is acknowledged with response type 3.
			sendPmTalkBroadcast(talkId, code);
			return writePmResponse(3, identity, code);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 上下线
	 * 
	 * @param in
	 *            输入流
	 * @param identity
	 *            合法码
	 * @return 是否成功
	 */
	private boolean readOnlineDataFromSocket(InputStream in, long identity, String code) {
		try {
			byte[] userBytes = new byte[4];
			// The body is two raw 4-byte values read in order, first the user id, then the client
			// type.
			in.read(userBytes);
			int userId = ByteUtils.bytes2Int(userBytes);
			byte[] clientBytes = new byte[4];
			in.read(clientBytes);
			int clientType = ByteUtils.bytes2Int(clientBytes);
			Log.i(TAG,"online userId : " + userId + " client : " + clientType);
			sendUserOnLineStateBroadcast(userId,clientType,code);
			return writePmResponse(4, identity, code);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 强制下线
	 * 
	 * @param identity
	 *            合法码
	 * @return 是否成功
	 */
	private boolean forceUserOffline(long identity, String code) {
		try {
			// The broadcast goes out first. Then every server's connection is aborted, not only
			// this one, and the registry is cleared so the timer stops reconnecting them. No
			// acknowledgement is sent.
			sendUserOfflineBroadcast(code);
			for (Map.Entry<String, ServerInfo> entry : serverList.entrySet()) {
				abort(entry.getKey());
			}
			serverList.clear();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 关注提醒
	 * 
	 * @param in
	 *            输入流
	 * @param identity
	 *            合法码
	 * @return 是否成功
	 */
	private boolean readInterestNotifyFromSocket(InputStream in, long identity, String code) {
		try {
			SendInfoInterestNotify sendInfoInterestNotify = ByteUtils.fromBytes(code, in,
					SendInfoInterestNotify.class);
			sendInterestNotifyBroadcast(code, sendInfoInterestNotify);
			return writePmResponse(6, identity, code);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 文件改变
	 * 
	 * @param in
	 *            输入流
	 * @param identity
	 *            合法码
	 * @return 文件改变是否成功
	 */
	private boolean readFileChangeFromSocket(InputStream in, long identity, String code) {
		try {
			SendInfoFileChange sendInfoFileChange = ByteUtils.fromBytes(code, in, SendInfoFileChange.class);
			sendFidChangeBroadcast(sendInfoFileChange.getParentId(), code);
			return writePmResponse(7, identity, code);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * 文件夹改变
	 * 
	 * @param in
	 *            输入流
	 * @param identity
	 *            合法码
	 * @return 文件夹改变是否成功
	 */
	private boolean readFolderChangeFromSocket(InputStream in, long identity, String code) {
		try {
			SendInfoFolderChange sendInfoFolderChange = ByteUtils.fromBytes(code, in, SendInfoFolderChange.class);
			sendFidChangeBroadcast(sendInfoFolderChange.getParentId(), code);
			return writePmResponse(8, identity, code);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 清除设备绑定
	 * 
	 * @param identity
	 *            合法码
	 * @return 是否成功
	 */
	private boolean readEraseDeviceFromSocket(long identity, String code) {
		try {
			/*
			 * 清除本地记录
			 */
			FileManager.emptyLocalRecord(getApplication(), code);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 版本更新
	 * 
	 * @param in
	 *            输入流
	 * @param identity
	 *            合法码
	 * @return 是否成功
	 */
	private boolean readVersionUpdateFromSocket(InputStream in, long identity, String code) {
		try {
			SendInfoClientUpdate sendInfoClientUpdate = ByteUtils.fromBytes(code, in, SendInfoClientUpdate.class);
			Log.i(TAG, "UpdateCode = " + sendInfoClientUpdate.getUpdateCode());
			// Update code 1 is the forced case. It sends a sticky broadcast and an acknowledgement
			// carrying the update code in place of the identity, then stops the service as a
			// normal exit. Any other code is just acknowledged with the identity.
			if (sendInfoClientUpdate.getUpdateCode() == 1) { // 1为强制更新
				sendVersionUpdateBroadcast(code);// 发送版本更新广播
				/* 退出当前客户端发送标识 */
				boolean result = writePmResponse(10,
						sendInfoClientUpdate.getUpdateCode(), code);
				// 结束服务
				isNormalExit = true;
				stopSelf();
				return result;
			} else {
				return writePmResponse(10, identity, code);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 被管理员删除账号
	 * 
	 * @param identity
	 *            合法码
	 * @return 是否成功
	 */
	private boolean readDeleteUserFromSocket(long identity) {

		// Sends only the exit Intent, with no MessageHandler call and no acknowledgement; identity
		// is not used.
		try {
			// 发送退出广播
			Intent exitIntent = new Intent(BROADCAST_EXIT);
			sendBroadcast(exitIntent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the lock record, broadcasts it, and acknowledges with response type 12.
	 */
	private boolean readFileLockFromSocket(InputStream in, long identity, String code) {
		try {
			// 接收文件锁对象
			SendInfoFileLock sendInfoFileLock = ByteUtils.fromBytes(code, in, SendInfoFileLock.class);
			Log.i(TAG, "FileLock    fileId : " + sendInfoFileLock.getFileId() + "  userName : " + sendInfoFileLock.getUserName());
			sendFileLockBroadcast(sendInfoFileLock, code);
			return writePmResponse(12, identity,code);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * No body is read: the header identity is the file id. Only a broadcast follows, with no
	 * acknowledgement.
	 */
	private boolean readFileUnLockFromSocket(long identity, String code) {
		try {
			Log.i(TAG, "FileUnLock    fileId : " + identity);
			sendFileUnLockBroadcast(identity, code);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Reads the unlock request and raises a notification for it; no acknowledgement is sent.
	 */
	private boolean readApplyFileUnLockFromSocket(InputStream in, long identity, String code) {
		try {
			SendInfoFileUnLockRequest applyFileUnlock = ByteUtils.fromBytes(code, in, SendInfoFileUnLockRequest.class);
			sendApplyFileUnLockBroadcast(applyFileUnlock, code);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 获取其他type消息数据
	 * 
	 * @param msgLenth
	 *            消息内容的长度
	 * @param identity
	 *            标识数据
	 * @param in
	 *            socket输入流
	 * @return 是否成功
	 */
	private boolean readOtherTypeDataFromScoket(long msgLenth, long identity, InputStream in) {
		try {
			// A negative length returns false without reading anything.
			if (msgLenth < 0) {
				return false;
			}
			// Drains the body in chunks of at most 8192 bytes. Example: 20 000 bytes are read as
			// 8192, 8192 and 3616. End of stream stops early and still returns true.
			byte[] revMsg = new byte[(int) Math.min(msgLenth, 8192)];
			long remaining = msgLenth;
			while (remaining > 0) {
				int read = in.read(revMsg, 0, (int) Math.min(remaining, revMsg.length));
				if (read < 0) {
					break;
				}
				remaining -= read;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 接收到的信息数据发送出去
	 * 
	 * @param msgInfo
	 *            消息实体对象
	 */
	private void sendPmMsgBroadcast(SendInfoMsg msgInfo, String code) {
		// The same bundle goes to the Intent and to MessageHandler, so both see identical data.
		Bundle bundle = new Bundle();
		bundle.putString(DATA_SERVERCODE, code);
		bundle.putSerializable(DATA_TALK_MSG_INFO, msgInfo);
		Intent infoIntent = new Intent(BROADCAST_TALK_MSG);
		infoIntent.putExtras(bundle);
		sendBroadcast(infoIntent);
		MessageHandler.onHandler(BROADCAST_TALK_MSG, bundle, this.getApplication());
	}

	/**
	 * 创建会话
	 * 
	 * @param talkId
	 *            会话id
	 */
	private void sendPmTalkBroadcast(long talkId, String code) {
		Bundle bundle = new Bundle();
		bundle.putString(DATA_SERVERCODE, code);
		bundle.putLong(DATA_TALKID, talkId);
		Intent createTalkIntent = new Intent(BROADCAST_GET_TALK);
		createTalkIntent.putExtras(bundle);
		sendBroadcast(createTalkIntent);
		MessageHandler.onHandler(BROADCAST_GET_TALK, bundle, this.getApplication());
	}

	/**
	 * 发送用户上下线广播
	 */
	private void sendUserOnLineStateBroadcast(int userId, int clientType, String code) {
		// Unlike most senders here, this one calls MessageHandler before sending the Intent.
		Bundle bundle = new Bundle();
		bundle.putInt(DATA_USERID, userId);
		bundle.putInt(DATA_CLIENTTYPE, clientType);
		bundle.putString(DATA_SERVERCODE, code);
		MessageHandler.onHandler(BROADCAST_USER_ONLINE_OFFLINE, bundle, this.getApplication());
		Intent onlineIntent = new Intent(BROADCAST_USER_ONLINE_OFFLINE);
		onlineIntent.putExtras(bundle);
		sendBroadcast(onlineIntent);
	}

	/**
	 * 发送用户强制下线广播
	 *
	 */
	private void sendUserOfflineBroadcast(String code) {
		Bundle bundle = new Bundle();
		bundle.putString(DATA_SERVERCODE, code);
		MessageHandler.onHandler(BROADCAST_FORCE_USER_OFFLINE, bundle, this.getApplication());
		Intent offlineIntent = new Intent(BROADCAST_FORCE_USER_OFFLINE);
		// The Intent gets only the code as a direct extra; the bundle goes to MessageHandler.
		offlineIntent.putExtra(DATA_SERVERCODE, code);
		sendBroadcast(offlineIntent);
	}

	/**
	 * 关注提醒
	 * 
	 */
	private void sendInterestNotifyBroadcast(String code, SendInfoInterestNotify sendInfoInterestNotify) {
		Bundle bundle = new Bundle();
		bundle.putString(DATA_SERVERCODE, code);
		bundle.putSerializable(DATA_INTEREST_INFO, sendInfoInterestNotify);
		MessageHandler.onHandler(BROADCAST_INTEREST_NOTIFY, bundle, this.getApplication());
		Intent interestNotifyIntent = new Intent(BROADCAST_INTEREST_NOTIFY);
		interestNotifyIntent.putExtras(bundle);
		sendBroadcast(interestNotifyIntent);
	}

	/**
	 * 关注文件发生变更发送广播
	 * 
	 * @param parentId
	 *            父级ID
	 */
	private void sendFidChangeBroadcast(long parentId, String code) {
		Bundle bundle = new Bundle();
		bundle.putString(DATA_SERVERCODE, code);
		bundle.putLong(DATA_CHANGE_PARENT_ID, parentId);
		Intent infoIntent = new Intent(BROADCAST_FOLDER_OR_FILE_CHANGE);
		infoIntent.putExtras(bundle);
		sendBroadcast(infoIntent);
		MessageHandler.onHandler(BROADCAST_FOLDER_OR_FILE_CHANGE, bundle, this.getApplication());
	}

	/**
	 * 版本更新
	 * 
	 */
	private void sendVersionUpdateBroadcast(String code) {
		Bundle bundle = new Bundle();
		bundle.putString(DATA_SERVERCODE, code);
		Intent infoIntent = new Intent(BROADCAST_VERSION_UPDATE);
		infoIntent.putExtras(bundle);
		// Sent sticky, so receivers that register later still get the last update notice.
		sendStickyBroadcast(infoIntent);
		MessageHandler.onHandler(BROADCAST_VERSION_UPDATE, bundle, this.getApplication());
	}

	/**
	 * 发送异常退出广播
	 * 
	 */
	void sendExitBroadcast() {
		// Sends an empty bundle under an action that is not one of this class's constants.
		Bundle bundle = new Bundle();
		Intent infoIntent = new Intent("com.bradarel.BROADCAST_EXCEPTION_EXIT");
		PushService.this.sendBroadcast(infoIntent);
		MessageHandler.onHandler("com.bradarel.BROADCAST_EXCEPTION_EXIT", bundle, this.getApplication());
	}

	/**
	 * 文件加锁
	 * 
	 * @param sendInfoFileLock
	 *            锁文件实体结构体
	 */
	private void sendFileLockBroadcast(SendInfoFileLock sendInfoFileLock, String code) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(DATA_FILELOCK_INFO, sendInfoFileLock);
		bundle.putString(DATA_SERVERCODE, code);
		Intent infoIntent = new Intent(BROADCAST_FILE_LOCK);
		infoIntent.putExtras(bundle);
		sendBroadcast(infoIntent);
		MessageHandler.onHandler(BROADCAST_FILE_LOCK, bundle, this.getApplication());
	}

	/**
	 * 文件解锁
	 * 
	 * @param fileId
	 *            文件ID
	 */
	private void sendFileUnLockBroadcast(long fileId, String code) {
		Bundle bundle = new Bundle();
		bundle.putString(DATA_SERVERCODE, code);
		bundle.putLong(DATA_FILEUNLOCK_FILEID, fileId);
		Intent infoIntent = new Intent(BROADCAST_FILE_UNLOCK);
		infoIntent.putExtras(bundle);
		sendBroadcast(infoIntent);
		MessageHandler.onHandler(BROADCAST_FILE_UNLOCK, bundle, this.getApplication());
	}
	
	/**
	 * 申请文件解锁
	 * 
	 * @param applyFileUnlock
	 *            申请解锁的文件
	 */
	private void sendApplyFileUnLockBroadcast(SendInfoFileUnLockRequest applyFileUnlock, String code) {
		//发送通知
		NotificationUtils.sendUnLockNotification(applyFileUnlock, code, getApplicationContext());
		Bundle bundle = new Bundle();
		MessageHandler.onHandler(BROADCAST_FILE_UNLOCK, bundle, this.getApplication());
	}

	/**
	 * 服务器上下线
	 */
	private void sendServerStateBroadcast(boolean isOnline, boolean init, String code) {
		String action = isOnline ? BROADCAST_SERVER_ONLINE : BROADCAST_SERVER_OFFLINE;
		Bundle bundle = new Bundle();
		bundle.putString(DATA_SERVERCODE, code);
		// DATA_INIT goes only into online bundles; offline bundles carry just the code.
		if (isOnline) {
			bundle.putBoolean(DATA_INIT, init);
		}
		Intent onlineIntent = new Intent(action);
		onlineIntent.putExtras(bundle);
		sendBroadcast(onlineIntent);
		MessageHandler.onHandler(action, bundle, this.getApplication());
	}

	/**
	 * Routes one WebSocket connection's callbacks into the same dispatch as the socket path,
	 * tagged with the server code given at creation.
	 */
	final class PushWebSocketListener implements WebSocketConnecter.OnEventListener {

		String mCode;

		public PushWebSocketListener(String code) {
			mCode = code;
		}

		@Override
		public void onOpen() {
			Log.i(TAG, "PUSH WebSocket onOpen()"
					+ " Code:" + mCode
			);
		}

		@Override
		public void onClose(int code) {
			Log.i(TAG, "PUSH WebSocket onClose()"
					+ " Code : " + mCode);
			// The close code is ignored. abort removes the entry and broadcasts this server as
			// offline; the timer reconnects it later.
			abort(mCode);
		}

		@Override
		public void onMessage(String message) {
			// Text frames are only logged.
			Log.i(TAG, "PUSH WebSocket onMessage()"
					+ " message:" + message);
		}

		@Override
		public void onMessage(ByteBuffer blob) {
			if (blob != null) {
				byte[] serverBytes = blob.array();
				if (serverBytes != null && serverBytes.length != 0) {
					try {
						// Each binary frame is parsed on its own, so a header and its body must
						// arrive in the same frame. A failed check digit drops only this frame.
						InputStream input = new ByteArrayInputStream(serverBytes);

						// 获取消息头
						SendHeaderInfo headInfo = ByteUtils.fromBytes(mCode, input, SendHeaderInfo.class);
						int pushType = headInfo.getPushType();
						long identity = headInfo.getIdentity();
						int pushLenth = headInfo.getPushLength();
						int checkDigit = headInfo.getCheckDigit();
						int countCheckDigit = ByteUtils.getIntCheckDigit(pushType, 1) + ByteUtils.getLongCheckDigit(identity) + ByteUtils.getIntCheckDigit(pushLenth, 2);
						Log.i(TAG, "pushType=" + pushType + " identity=" + identity + " pushLenth=" + pushLenth + " checkDigit=" + checkDigit + " countCheckDigit=" + countCheckDigit);
						if (countCheckDigit == checkDigit) {
							// Runs on the WebSocket callback thread. Acknowledgements are sent
							// back over this same connection because isWebSocket reports mode 5.
							pushTypeHandler(pushType, identity, pushLenth, input, mCode);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onRealityWrite(byte[] data) {

		}

		@Override
		public void onError(Exception e) {
			// Errors are only logged. Recovery comes from onClose or from the timer.
			Log.i(TAG, "PUSH WebSocket onError()");
			e.printStackTrace();
		}
	}
}
