/*
 * Downloads one file version from a server over either a plain TCP socket or a WebSocket, writes
 * the bytes to downPath and reports start, progress, stop, completion and errors through
 * OnDownloadListener. Callers set the endpoint (setWebsocketUrl, or setSocketHost and
 * setSocketPort) and the listener, then call download, which picks the transport from isWebSocet.
 * The socket path is synchronous: it sends a login request and a file request, reads a response
 * and a reply holding the remaining length, then reads into the file on the calling thread. The
 * WebSocket path sends the same two pieces as one frame, then parks the calling thread until
 * DownloadOnEvent, running on the connection's callbacks, handles the header and data frames and
 * onClose sets isClose. Both paths share receiveLenght, fileSize and the isStop, isComplete and
 * isClose flags, and in NORMAL and RESUME modes a finished file is encrypted on a new thread
 * before onComplete fires.
 */
package com.bradarel.service.io;

import android.content.Context;
import android.util.Log;

import com.bradarel.cache.AttachmentUtils;
import com.bradarel.utils.BufferRandomAccessFile;
import com.bradarel.utils.ExternalStorage;
import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.model.comm.DownloadReplyInfo;
import com.bradarel.model.comm.DownloadResumeInfo;
import com.bradarel.model.comm.RequestInfo;
import com.bradarel.model.comm.ResponseInfo;
import com.bradarel.model.comm.TalkFileIoInfo;
import com.bradarel.service.push.WebSocketConnecter;
import com.bradarel.utils.ByteUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * The flags isStop, isComplete and isClose are only ever set to true inside this class, never
 * cleared, so a second download on the same instance starts with whatever the first one left
 * behind.
 */
public class Downloader {
    static final String TAG = "Downloader";
    /**
     * Error codes passed as errorCode to onError. COLSE covers missing credentials, a failed
     * connect and a transfer that ended short of fileSize; NOFILE and NORIGHTS follow server
     * msgCode 2 and 1; NOSPACE means free storage is below fileSize; EXCEPTION is only raised by
     * the socket path's catch blocks.
     */
    public static final int ERROR_CODE_COLSE = -1;
    public static final int ERROR_CODE_NOFILE = 1;
    public static final int ERROR_CODE_NOSPACE = 2;
    public static final int ERROR_CODE_EXCEPTION = 3;
    public static final int ERROR_CODE_NORIGHTS = 4;

    int serverId, userId;
    /**
     * receiveLenght counts bytes already in the file, including any resume offset; fileSize is
     * that offset plus the remaining length the server reports, so the transfer is done when the
     * two are equal.
     */
    long fileId, receiveLenght, fileSize;
    String fileVersion, downPath, websocketUrl, socketHost;
    int socketPort;
    /**
     * isStop is set by stop(), isComplete when receiveLenght reaches fileSize, and isClose only by
     * DownloadOnEvent.onClose, which is what releases the waiting loop in downloadByWebSocket.
     */
    boolean isWebSocet, isStop, isComplete, isClose;
    OnDownloadListener listener;
    Context context;
    Mode mode;
    /**
     * Cleared to null by destroyWebSocket after a successful close.
     */
    WebSocketConnecter webSocket = null;
    Socket socket;
    InputStream socketIn;
    OutputStream socketOut;

    /**
     * RESUME continues from the current length of the file at downPath; NORMAL and EDIT start at
     * zero and overwrite; TALKFILE sends a different request without version or offset. Only
     * NORMAL and RESUME encrypt the finished file.
     */
    public enum Mode {
        NORMAL, RESUME, EDIT, TALKFILE
    }

    /**
     * The endpoint and listener are not taken here; the setters must be called before download.
     */
    public Downloader(int serverId, int userId, long fileId, String fileVersion,
                      boolean isWebSocet, Context context) {
        this.serverId = serverId;
        this.fileId = fileId;
        this.fileVersion = fileVersion;
        this.isWebSocet = isWebSocet;
        this.context = context;
        this.userId = userId;
    }

    /**
     * Blocks the calling thread until the transfer ends: the socket path reads in a loop and the
     * WebSocket path polls isClose. The outcome is reported only through the listener, never
     * returned.
     */
    public void download(Mode mode, String downPath) {
        this.mode = mode;
        this.downPath = downPath;
        if (isWebSocet) {
            downloadByWebSocket();
        } else {
            downloadBySocket();
        }
    }

    /**
     * Sends the request over the WebSocket and then waits; everything after the send (header
     * parsing, file writing, completion) happens in DownloadOnEvent.
     */
    private void downloadByWebSocket() {
        final String account = LoginedUser.getLoginName(context);
        final String password = LoginedUser.getLoginPassword(context);
        // Missing credentials are reported as COLSE, with receiveLenght at whatever it holds,
        // which is zero on a fresh instance.
        if (account == null || password == null) { // 账号或密码为空 ( 表示账号还没登陆!不正常 )
            if (listener != null) {
                listener.onError(serverId, ERROR_CODE_COLSE, receiveLenght, fileId, fileVersion);
            }
            return;
        }
        // initWebSocket blocks until the connection opens, times out or throws.
        boolean result = initWebSocket();
        if (!result) {
            if (listener != null) {
                listener.onError(serverId, ERROR_CODE_COLSE, receiveLenght, fileId, fileVersion);
            }
            return;
        }
        if (mode == Mode.NORMAL || mode == Mode.EDIT || mode == Mode.RESUME) {
            if (mode == Mode.RESUME) {
                // The resume offset is the length of the partial file; if no file exists
                // File.length gives 0, so the server is asked for the whole file. For a 4096-byte
                // partial file the request asks for bytes from 4096 on.
                File cacheFile = new File(downPath);
                receiveLenght = cacheFile.length();
                Log.i(TAG, "断点下载 serverId:" + serverId + " userId:" + userId
                        + " fileId:" + fileId + " version:" + fileVersion
                        + " receiveLenght:" + receiveLenght);
            } else if (mode == Mode.NORMAL) {
                receiveLenght = 0;
                Log.i(TAG, "版本号: " + fileVersion + "  下载 serverId:" + serverId + " userId:"
                        + userId + " fileId:" + fileId + " version:" + fileVersion
                        + " receiveLenght:" + receiveLenght);
            } else if (mode == Mode.EDIT) {
                receiveLenght = 0;
                Log.i(TAG, "编辑下载 serverId:" + serverId + " userId:" + userId
                        + " fileId:" + fileId + " version:" + fileVersion
                        + " receiveLenght:" + receiveLenght);
            }
            try {
                // The request is a RequestInfo followed by a DownloadResumeInfo carrying
                // receiveLenght as the start offset; the first RequestInfo argument differs from
                // the TALKFILE branch.
                byte[] requestInfoByte = ByteUtils.toBytes(new RequestInfo(2, serverId, account, password));
                byte[] downloadResumeInfoByte = ByteUtils.toBytes(new DownloadResumeInfo(userId, 0, fileId, fileVersion, receiveLenght));
                int len1 = requestInfoByte.length;
                int len2 = downloadResumeInfoByte.length;
                // Builds one buffer laid out as [request bytes][resume info bytes] so both go out
                // in a single binary WebSocket message, where the socket path writes them as two
                // pieces on one stream.
                byte[] resultBuffer = new byte[len1 + len2];
                for (int i = 0; i < len1; i++) {
                    resultBuffer[i] = requestInfoByte[i];
                }
                for (int i = 0; i < len2; i++) {
                    resultBuffer[len1 + i] = downloadResumeInfoByte[i];
                }
                webSocket.send(resultBuffer);
                // Polls every 800 ms; only onClose sets isClose, so the calling thread stays here
                // until the connection closes, whether by completion, error or stop().
                while (!isClose) {
                    Thread.sleep(800);
                }
            } catch (Exception e) {
                e.printStackTrace();
                destroyWebSocket();
            }
        } else if (mode == Mode.TALKFILE) {
            receiveLenght = 0;
            try {
                Log.i(TAG, "对话文件下载  serverId:" + serverId + " userId:" + userId + " fileId:" + fileId);
                byte[] requestInfoByte = ByteUtils.toBytes(new RequestInfo(14, serverId, account, password));
                byte[] talkFileInfoByte = ByteUtils.toBytes(new TalkFileIoInfo(userId, fileId));
                int len1 = requestInfoByte.length;
                int len2 = talkFileInfoByte.length;
                byte[] resultBuffer = new byte[len1 + len2];
                for (int i = 0; i < len1; i++) {
                    resultBuffer[i] = requestInfoByte[i];
                }
                for (int i = 0; i < len2; i++) {
                    resultBuffer[len1 + i] = talkFileInfoByte[i];
                }
                webSocket.send(resultBuffer);
                while (!isClose) {
                    Thread.sleep(800);
                }
            } catch (Exception e) {
                e.printStackTrace();
                destroyWebSocket();
            }
        }
    }


    /**
     * Does the whole exchange synchronously on the calling thread: request, response, reply, space
     * check, read loop, then completion handling.
     */
    private void downloadBySocket() {
        final String account = LoginedUser.getLoginName(context);
        final String password = LoginedUser.getLoginPassword(context);
        if (account == null || password == null) { /* 账号或密码为空 ( 表示账号还没登陆!不正常) */
            if (listener != null) {
                listener.onError(serverId, ERROR_CODE_COLSE, receiveLenght, fileId, fileVersion);
            }
            return;
        }
        boolean result = initSocket();
        if (!result) {
            if (listener != null) {
                listener.onError(serverId, ERROR_CODE_COLSE, receiveLenght, fileId, fileVersion);
            }
            return;
        }
        if (mode == Mode.NORMAL || mode == Mode.EDIT || mode == Mode.RESUME) {
            if (mode == Mode.RESUME) {
                // Same resume offset rule as the WebSocket path: the length of the file at
                // downPath, or 0 if it does not exist.
                receiveLenght = new File(downPath).length();
                Log.i(TAG, "断点下载 serverId:" + serverId + " userId:" + userId
                        + " fileId:" + fileId + " version:" + fileVersion
                        + " receiveLenght:" + receiveLenght);
            } else if (mode == Mode.NORMAL) {
                receiveLenght = 0;
                Log.i(TAG, "版本号: " + fileVersion + "  下载 serverId:" + serverId + " userId:"
                        + userId + " fileId:" + fileId + " version:" + fileVersion
                        + " receiveLenght:" + receiveLenght);
            } else if (mode == Mode.EDIT) {
                receiveLenght = 0;
                Log.i(TAG, "编辑下载 serverId:" + serverId + " userId:"
                        + userId + " fileId:" + fileId + " version:" + fileVersion
                        + " receiveLenght:" + receiveLenght);
            }
            try {
                byte[] requestInfoByte = ByteUtils.toBytes(new RequestInfo(2, serverId, account, password));
                byte[] downloadResumeInfoByte = ByteUtils.toBytes(new DownloadResumeInfo(userId, 0, fileId, fileVersion, receiveLenght));
                // Order matters: both request pieces are written and flushed before reading, then
                // the ResponseInfo and the DownloadReplyInfo are both read from the stream before
                // msgCode is checked.
                socketOut.write(requestInfoByte);
                socketOut.write(downloadResumeInfoByte);
                socketOut.flush();
                ResponseInfo responseInfo = ByteUtils.fromBytes(String.valueOf(serverId), socketIn, ResponseInfo.class);
                DownloadReplyInfo downloadReplyInfo = ByteUtils.fromBytes(String.valueOf(serverId), socketIn, DownloadReplyInfo.class);

                // The reply holds only the remaining bytes. Resuming at 4096 with a residue of
                // 6000 gives fileSize 10096, and the read loop below stops once receiveLenght
                // reaches 10096.
                long residueSize = downloadReplyInfo.getFileLength();
                fileSize = receiveLenght + residueSize;
                Log.v(TAG, "socket fileSize: " + fileSize + "  residueSize : " + residueSize);
                // msgCode 2 maps to NOFILE and 1 to NORIGHTS; any other code goes on to the
                // transfer.
                if (responseInfo.getMsgCode() == 2) {
                    if (listener != null) {
                        listener.onError(serverId, ERROR_CODE_NOFILE, receiveLenght, fileId, fileVersion);
                    }
                    destroySocket();
                } else if (responseInfo.getMsgCode() == 1) {
                    if (listener != null) {
                        listener.onError(serverId, ERROR_CODE_NORIGHTS, receiveLenght, fileId, fileVersion);
                    }
                    destroySocket();
                } else {
                    // Free space is compared against the full fileSize, not just the remaining
                    // bytes, so a resume needs room for the whole file.
                    long freeSize = ExternalStorage.getSDCardFreeSize();
                    if (freeSize < fileSize) {
                        if (listener != null) {
                            listener.onError(serverId, ERROR_CODE_NOSPACE, receiveLenght, fileId, fileVersion);
                        }
                        destroySocket();
                        return;
                    }
                    // onSatrt fires only after the response and space checks pass, so a listener
                    // never sees it for a rejected request.
                    if (listener != null) {
                        listener.onSatrt(serverId, fileId, fileVersion);
                    }
                    File cacheFile = new File(downPath);
                    cacheFile.getParentFile().mkdirs();
                    if (mode == Mode.RESUME) {
                        // Opening with "rw" keeps the existing bytes, and seeking to the end makes
                        // new data append after the partial content.
                        BufferRandomAccessFile randomAccessFile = new BufferRandomAccessFile(cacheFile, "rw");
                        // 移动到断点位置
                        receiveLenght = cacheFile.length();
                        randomAccessFile.seek(receiveLenght);
                        byte[] buffer = new byte[8192];
                        int len;
                        // Ends when stop() sets isStop, when the total reaches fileSize, or when
                        // read returns -1 at end of stream. Progress is reported once per read,
                        // before the bytes are written.
                        while (!isStop && receiveLenght < fileSize) {
                            len = socketIn.read(buffer); // 读到文件末尾返回-1
                            receiveLenght += len; // 更新下载大小
                            if (listener != null) {
                                listener.onDownLength(serverId, receiveLenght, fileSize, fileId, fileVersion);
                            }
                            // A full 8192-byte read is written as is; a shorter read is copied
                            // into an array of exactly len bytes so no stale tail of the buffer
                            // reaches the file.
                            if (len == buffer.length) {
                                randomAccessFile.write(buffer);
                            } else if (len > 0) {
                                byte[] temp = new byte[len];
                                System.arraycopy(buffer, 0, temp, 0, Math.min(buffer.length, len));
                                randomAccessFile.write(temp);
                            } else if (len == -1) {
                                break;
                            }
                        }
                        randomAccessFile.close();
                    } else {
                        // Outside RESUME the FileOutputStream opened next truncates any existing
                        // file, so earlier content is replaced from the first byte.
                        if (cacheFile.exists()) {
                            cacheFile.exists();
                            cacheFile.createNewFile();
                        } else {
                            cacheFile.createNewFile();
                        }
                        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
                        receiveLenght = 0;
                        byte[] buffer = new byte[8192];
                        int len;
                        while (!isStop && receiveLenght < fileSize) {
                            len = socketIn.read(buffer); // 读到文件末尾返回-1
                            receiveLenght += len; // 更新下载大小
                            Logs.i(TAG, "receiveLenght : " + receiveLenght);
                            if (listener != null) {
                                listener.onDownLength(serverId, receiveLenght, fileSize, fileId, fileVersion);
                            }
                            if (len == buffer.length) {
                                outputStream.write(buffer);
                            } else if (len > 0) {
                                byte[] temp = new byte[len];
                                System.arraycopy(buffer, 0, temp, 0, Math.min(buffer.length, len));
                                outputStream.write(temp);
                            } else if (len == -1) {
                                break;
                            }
                        }
                        outputStream.flush();
                        outputStream.close();
                    }
                    // Three outcomes: exact length means complete, otherwise an isStop means
                    // onStop, and anything else is a COLSE error carrying the bytes received so
                    // far.
                    if (receiveLenght == fileSize) {
                        Log.v(TAG, "文件 " + "fileId:" + fileId + " " + "version:" + fileVersion + " 下载完成");
                        isComplete = true;
                        // For NORMAL and RESUME a new thread writes an encrypted copy next to
                        // downPath under the name from FileManager.getDocFileName, deletes the
                        // plain file, and only then calls onComplete, so onComplete can arrive
                        // after this method has returned. EDIT keeps the plain file and calls
                        // onComplete at once.
                        if (mode == Mode.NORMAL || mode == Mode.RESUME) {
                            new Thread() {
                                @Override
                                public void run() {
                                    File file = new File(downPath);
                                    String fileName = FileManager.getDocFileName(fileId, fileVersion);
                                    File encryptFile = new File(file.getParentFile(), fileName);
                                    String encrypFileName = encryptFile.getPath();
                                    AttachmentUtils.encrypt(file, encrypFileName);
                                    file.delete();
                                    if (listener != null) {
                                        listener.onComplete(serverId, fileId, fileVersion);
                                    }
                                }
                            }.start();
                        } else {
                            if (listener != null) {
                                listener.onComplete(serverId, fileId, fileVersion);
                            }
                        }
                    } else if (isStop) {
                        if (listener != null) {
                            listener.onStop(serverId, fileId, fileVersion);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(serverId, ERROR_CODE_COLSE, receiveLenght, fileId, fileVersion);
                        }
                    }
                    // The socket is closed after every outcome of the transfer.
                    destroySocket();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(serverId, ERROR_CODE_EXCEPTION, receiveLenght, fileId, fileVersion);
                }
                destroySocket();
            }
        } else if (mode == Mode.TALKFILE) {
            // Same flow as above but always from zero, with no resume branch and no encryption;
            // the finished file stays plain at downPath.
            receiveLenght = 0;
            try {
                Log.i(TAG, "对话文件下载  serverId:" + serverId + " userId:" + userId + " fileId:" + fileId);
                byte[] requestInfoByte = ByteUtils.toBytes(new RequestInfo(14, serverId, account, password));
                byte[] talkFileInfoByte = ByteUtils.toBytes(new TalkFileIoInfo(userId, fileId));
                socketOut.write(requestInfoByte);
                socketOut.write(talkFileInfoByte);
                socketOut.flush();
                ResponseInfo responseInfo = ByteUtils.fromBytes(String.valueOf(serverId), socketIn, ResponseInfo.class);
                DownloadReplyInfo downloadReplyInfo = ByteUtils.fromBytes(String.valueOf(serverId), socketIn, DownloadReplyInfo.class);
                long residueSize = downloadReplyInfo.getFileLength();
                fileSize = receiveLenght + residueSize;
                Log.v(TAG, "socket fileSize: " + fileSize + "  residueSize : " + residueSize);
                if (responseInfo.getMsgCode() == 2) {
                    if (listener != null) {
                        listener.onError(serverId, ERROR_CODE_NOFILE, receiveLenght, fileId, fileVersion);
                    }
                    destroySocket();
                } else if (responseInfo.getMsgCode() == 1) {
                    if (listener != null) {
                        listener.onError(serverId, ERROR_CODE_NORIGHTS, receiveLenght, fileId, fileVersion);
                    }
                    destroySocket();
                } else {
                    long freeSize = ExternalStorage.getSDCardFreeSize();
                    if (freeSize < fileSize) {
                        if (listener != null) {
                            listener.onError(serverId, ERROR_CODE_NOSPACE, receiveLenght, fileId, fileVersion);
                        }
                        destroySocket();
                        return;
                    }
                    if (listener != null) {
                        listener.onSatrt(serverId, fileId, fileVersion);
                    }
                    File cacheFile = new File(downPath);
                    cacheFile.getParentFile().mkdirs();
                    // The FileOutputStream below truncates the file whether or not createNewFile
                    // made a new one.
                    cacheFile.createNewFile();
                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
                    receiveLenght = 0;
                    byte[] buffer = new byte[8192];
                    int len;
                    while (!isStop && receiveLenght < fileSize) {
                        len = socketIn.read(buffer); // 读到文件末尾返回-1
                        receiveLenght += len; // 更新下载大小
                        if (listener != null) {
                            listener.onDownLength(serverId, receiveLenght, fileSize, fileId, fileVersion);
                        }
                        if (len == buffer.length) {
                            outputStream.write(buffer);
                        } else if (len > 0) {
                            byte[] temp = new byte[len];
                            System.arraycopy(buffer, 0, temp, 0, Math.min(buffer.length, len));
                            outputStream.write(temp);
                        } else if (len == -1) {
                            break;
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                    // onComplete is called directly on the calling thread because nothing is
                    // encrypted in this mode.
                    if (receiveLenght == fileSize) {
                        Log.v(TAG, "文件 " + "fileId:" + fileId + " " + "version:" + fileVersion + " 下载完成");
                        isComplete = true;
                        if (listener != null) {
                            listener.onComplete(serverId, fileId, fileVersion);
                        }
                    } else if (isStop) {
                        if (listener != null) {
                            listener.onStop(serverId, fileId, fileVersion);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(serverId, ERROR_CODE_COLSE, receiveLenght, fileId, fileVersion);
                        }
                    }
                    destroySocket();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(serverId, ERROR_CODE_EXCEPTION, receiveLenght, fileId, fileVersion);
                }
                destroySocket();
            }
        }
    }


    /**
     * 初始化 WebSocket
     */
    private boolean initWebSocket() {
        // Installs a fresh DownloadOnEvent each time so its header flag and file handles start
        // empty, sets a 5000 ms connect timeout and returns the result of the blocking connect;
        // any exception gives false.
        try {
            webSocket = WebSocketConnecter.getInstance(websocketUrl, WebSocketConnecter.DraftMode.Draft_17);
            webSocket.setOnEventListener(new DownloadOnEvent());
            webSocket.setConnectTimeout(5000);
            return webSocket.connectBlocking();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 销毁 WebSocket
     */
    private void destroyWebSocket() {
        // The field is cleared only if close succeeds; if close throws, webSocket keeps its old
        // value.
        if (webSocket != null) {
            try {
                webSocket.close();
                webSocket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Connects with a 5000 ms timeout and wraps both streams in buffers; no read timeout is set,
     * so later reads block until data arrives or the stream ends.
     */
    private boolean initSocket() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(socketHost, socketPort), 5000);
            socketIn = new BufferedInputStream(socket.getInputStream());
            socketOut = new BufferedOutputStream(socket.getOutputStream());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Shuts down input and output before closing; an exception skips the remaining steps and
     * leaves socket set. socketIn and socketOut are not cleared.
     */
    private void destroySocket() {
        if (socket != null) {
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
                socket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Works as a two-state reader: isReadResponse false means the next binary message is the reply
     * header, true means every later message is file data. File handles opened on the header are
     * kept here until completion or close.
     */
    final class DownloadOnEvent implements WebSocketConnecter.OnEventListener {
        BufferRandomAccessFile randomAccessFile;
        BufferedOutputStream outputStream;
        boolean isReadResponse;

        @Override
        public void onOpen() {
            Log.i(TAG, "WebSocketConnecter onOpen()");
        }

        @Override
        public void onClose(int code) {
            Log.i(TAG, "WebSocketConnecter onClose() code: " + code);
            isClose = true;
            if (listener != null && !isComplete) {
                if (isStop) {
                    listener.onStop(serverId, fileId, fileVersion);
                } else {
                    listener.onError(serverId, ERROR_CODE_COLSE, receiveLenght, fileId, fileVersion);
                }
            }
            try {
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(String msg) {
            Log.i(TAG, "WebSocketConnecter onMessage() message:" + msg);
        }

        @Override
        public void onMessage(ByteBuffer blob) {
            // Messages that arrive after stop() are ignored, so no more bytes are written or
            // counted.
            if (blob == null || isStop) { // 字节参数为空||主动停止
                return;
            }
            // The whole backing array of the ByteBuffer is taken as the message bytes.
            byte[] buffer = blob.array();
            if (!isReadResponse) {
                /*接收读取判断信息且读取已接收文件大小值*/
                Log.v(TAG, "buffer : " + buffer.length);
                // Set before parsing, so exactly one message is treated as the header even if its
                // parsing fails.
                isReadResponse = true;
                // A header shorter than 10 bytes is an error reply. Exactly 2 bytes is parsed as a
                // ResponseInfo, where msgCode 2 gives NOFILE and 1 gives NORIGHTS; any other short
                // length or code just closes the connection.
                if (buffer.length < 10) {/*判断信息*/
                    if (buffer.length == 2) { /* 读取判断信息 */
                        if (listener != null) {
                            InputStream inputStream = new ByteArrayInputStream(buffer, 0, 2);
                            try {
                                ResponseInfo responseInfo = ByteUtils.fromBytes(String.valueOf(serverId),
                                        inputStream, ResponseInfo.class);
                                Log.e(TAG, "responseInfo : " + responseInfo.getMsgCode());
                                if (responseInfo.getMsgCode() == 2) {
                                    listener.onError(serverId, ERROR_CODE_NOFILE, receiveLenght, fileId, fileVersion);
                                } else if (responseInfo.getMsgCode() == 1) {
                                    listener.onError(serverId, ERROR_CODE_NORIGHTS, receiveLenght, fileId, fileVersion);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    destroyWebSocket();
                    return;
                }
                try {
                    // A normal header is 2 response bytes followed by 8 bytes for the
                    // DownloadReplyInfo, so offset 2 with length 8 reads only the reply.
                    InputStream inputStream = new ByteArrayInputStream(buffer, 2, 8);
                    DownloadReplyInfo downloadReplyInfo = ByteUtils.fromBytes(String.valueOf(serverId), inputStream, DownloadReplyInfo.class);
                    long residueSize = downloadReplyInfo.getFileLength();
                    // receiveLenght still holds the offset set in downloadByWebSocket, so resuming
                    // at 4096 with a residue of 6000 gives fileSize 10096.
                    fileSize = receiveLenght + residueSize;
                    Log.v(TAG, "websocket fileSize: " + fileSize + "  residueSize : " + residueSize);
                    long freeSize = ExternalStorage.getSDCardFreeSize();
                    if (freeSize < fileSize) {
                        if (listener != null) {
                            listener.onError(serverId, ERROR_CODE_NOSPACE, receiveLenght, fileId, fileVersion);
                        }
                        destroyWebSocket();
                        return;
                    }
                    final File cacheFile = new File(downPath);
                    cacheFile.getParentFile().mkdirs();
                    // RESUME reopens the partial file and seeks past its current length; other
                    // modes delete and recreate the file and count from zero, which matches the
                    // zero offset already used in fileSize.
                    if (Downloader.this.mode == Mode.RESUME) {
                        randomAccessFile = new BufferRandomAccessFile(cacheFile, "rw");
                        receiveLenght = cacheFile.length();
                        randomAccessFile.seek(receiveLenght);
                    } else {
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                        cacheFile.createNewFile();
                        outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));
                        receiveLenght = 0;
                    }
                    // onSatrt fires only once a write target is open and the space check has
                    // passed.
                    if (listener != null) {
                        listener.onSatrt(serverId, fileId, fileVersion);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    destroyWebSocket();
                }
            } else {
                /*处理接收文件缓冲区流并写入文件*/
                try {
                    // Each data message counts in full toward receiveLenght, and progress is
                    // reported before the bytes are written.
                    receiveLenght += buffer.length; // 更新下载大小
                    Logs.i(TAG, "receiveLenght : " + receiveLenght);
                    if (listener != null) {
                        listener.onDownLength(serverId, receiveLenght, fileSize, fileId, fileVersion);
                    }
                    // Writes to whichever target the header step opened; if neither was opened,
                    // the bytes are counted but written nowhere.
                    if (randomAccessFile != null) {
                        randomAccessFile.write(buffer);
                    } else if (outputStream != null) {
                        outputStream.write(buffer);
                    }
                    // Completion requires exact equality. isComplete is set before the handles
                    // close, so the onClose that follows does not report an error or a stop.
                    if (fileSize == receiveLenght) {
                        isComplete = true;
                        if (randomAccessFile != null) {
                            randomAccessFile.close();
                            randomAccessFile = null;
                        }
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                            outputStream = null;
                        }
                        // Same completion handling as the socket path: NORMAL and RESUME encrypt
                        // on a new thread, delete the plain file and then call onComplete; other
                        // modes call it at once.
                        if (mode == Mode.NORMAL || mode == Mode.RESUME) {
                            new Thread() {
                                @Override
                                public void run() {
                                    File file = new File(downPath);
                                    String fileName = FileManager.getDocFileName(fileId, fileVersion);
                                    File encryptFile = new File(file.getParentFile(), fileName);
                                    String encrypFileName = encryptFile.getPath();
                                    AttachmentUtils.encrypt(file, encrypFileName);
                                    file.delete();
                                    if (listener != null) {
                                        listener.onComplete(serverId, fileId, fileVersion);
                                    }
                                }
                            }.start();
                        } else {
                            if (listener != null) {
                                listener.onComplete(serverId, fileId, fileVersion);
                            }
                        }
                        // Closing here lets the waiting loop in downloadByWebSocket finish once
                        // onClose sets isClose.
                        destroyWebSocket();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(Exception ex) {
            ex.printStackTrace();
            destroyWebSocket();
        }

        @Override
        public void onRealityWrite(byte[] data) {
        }
    }


    /**
     * Meant to be called from another thread while download blocks. Setting isStop first makes the
     * read loop or onMessage stop taking data and makes the final report onStop rather than an
     * error.
     */
    public void stop() {
        isStop = true;
        if (isWebSocet) {
            destroyWebSocket();
        } else {
            destroySocket();
        }
    }

    /**
     * 返回文件id
     *
     * @return fileId 文件ID
     */
    public long getFileId() {
        return fileId;
    }

    /**
     * 返回服务器id
     *
     * @return serverId 服务器ID
     */
    public int serverId() {
        return serverId;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public boolean isWebSocet() {
        return isWebSocet;
    }


    /**
     * WebSocket的 Url
     *
     * @param websocketUrl WebSocket url 地址
     */
    public void setWebsocketUrl(String websocketUrl) {
        // Read by initWebSocket, so it must be set before download when isWebSocet is true;
        // socketHost and socketPort play the same role for initSocket.
        this.websocketUrl = websocketUrl;
    }

    public void setSocketHost(String socketHost) {
        this.socketHost = socketHost;
    }

    public void setSocketPort(int socketPort) {
        this.socketPort = socketPort;
    }

    /**
     * Callbacks may arrive on the thread that called download, on the WebSocket's callback thread,
     * or on the encryption thread started after completion, so implementations should not assume
     * one thread.
     */
    public interface OnDownloadListener {
        /**
         * 下载进度
         *
         * @param serverId       服务器id
         * @param receiveLenght  受到长度
         * @param contentLenght  文件大小
         * @param fileId         文件id
         * @param fileVersion    文件版本号
         */
        void onDownLength(long serverId, long receiveLenght, long contentLenght, long fileId, String fileVersion);

        /**
         * 下载完成
         *
         * @param serverId       服务器id
         * @param fileId         文件id
         * @param fileVersion    文件版本号
         */
        void onComplete(long serverId, long fileId, String fileVersion);

        /**
         * 下载发生错误
         *
         * @param serverId       服务器id
         * @param errorCode      错误码 : {@link #ERROR_CODE_NOFILE}|{@link #ERROR_CODE_COLSE}|{@link #ERROR_CODE_NOSPACE}|{@link #ERROR_CODE_EXCEPTION}|{@link #ERROR_CODE_NORIGHTS}
         * @param receiveLenght  当前接收长度
         * @param fileId         文件id
         * @param fileVersion    文件版本号
         */
        void onError(long serverId, int errorCode, long receiveLenght, long fileId, String fileVersion);

        /**
         * 开始下载
         *
         * @param serverId       服务器id
         * @param fileId         文件id
         * @param fileVersion    文件版本号
         */
        void onSatrt(long serverId, long fileId, String fileVersion);

        /**
         * 停止下载
         *
         * @param serverId       服务器id
         * @param fileId         文件id
         * @param fileVersion    文件版本号
         */
        void onStop(long serverId, long fileId, String fileVersion);
    }

    /**
     * May be left null; every call site checks for null before notifying.
     */
    public void setOnDownloadListener(OnDownloadListener listener) {
        this.listener = listener;
    }
}
