/*
 * Uploads a local file to a server over either a raw TCP socket or a WebSocket, and reports
 * progress and outcome through an OnUploadListener. upload() records the mode and file size, then
 * picks the transport. The socket path runs the whole exchange on the calling thread: it sends the
 * request header and a mode-specific body, reads a ResponseInfo, may read a resume offset, streams
 * the file from that offset and then reads an UploadEndInfo. The WebSocket path sends the same
 * request and then waits for the connection to close, while UploadOnEvent callbacks drive the
 * streaming and end handling. The flags sendLenght, isStop, isComplete and isClose are shared by
 * the caller, stop() and those callbacks, and the host/port or URL, version and listener setters
 * must be called before upload().
 */
package com.bradarel.service.io;

import android.content.Context;

import com.bradarel.utils.BufferRandomAccessFile;
import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.service.core.comm.file.EditInfo;
import com.bradarel.model.comm.RequestInfo;
import com.bradarel.model.comm.ResponseInfo;
import com.bradarel.model.comm.TalkFileIoInfo;
import com.bradarel.model.comm.UploadEndInfo;
import com.bradarel.model.comm.UploadResumeInfo;
import com.bradarel.model.comm.UploadResumeReplyInfo;
import com.bradarel.service.push.WebSocketConnecter;
import com.bradarel.utils.ByteUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class Uploader {

    /**
     * Picks the body that follows the request header. NORMAL and RESUME both send an
     * UploadResumeInfo and read back a resume offset, EDIT sends an EditInfo that also carries
     * fileSize, and TALKFILE sends a TalkFileIoInfo and skips the end-of-upload reply on the
     * socket path.
     */
    public enum Mode {
        NORMAL,    // 普通上传
        RESUME,    // 上传续传
        EDIT,      // 编辑上传
        TALKFILE
    }

    /**
     * These are the codes passed to onError. ERROR_CODE_COLSE covers missing credentials, a failed
     * connection and a transfer that ended short without stop(). ERROR_CODE_EXCEPTION covers a
     * server refusal or a thrown exception.
     */
    public static final int ERROR_CODE_COLSE = -1;
    public static final int ERROR_CODE_NOFILE = 1;
    public static final int ERROR_CODE_EXCEPTION = 2;

    /**
     * In the socket path these run on the thread that called upload(); in the WebSocket path they
     * are called from UploadOnEvent. The length passed to onError is the byte count sent so far.
     */
    public interface OnUploadListener {
        void onSatrt(int taskId, long serverId);
        void onStop(int taskId, long serverId);
        void onComplete(int taskId, long fileId, String version, long serverId);
        void onError(int code, long length, int taskId, long serverId);
        void onUpLength(long length, long all, int taskId, long serverId);
    }

    static final String TAG = "Uploader";

    /**
     * Files are read and sent in chunks of 8192 bytes, so a 20000-byte file goes out as 8192, 8192
     * and 3616.
     */
    static final int UP_BUFFER_SIZE = 1024 * 8;

    Mode mode;
    long serverId;
    int taskId;
    long fileId;
    String version;
    boolean isWebSocket;
    /**
     * Counts the bytes of file data sent. It starts at the server's resume offset for NORMAL and
     * RESUME and grows with each chunk, and completion is declared only when it equals fileSize
     * exactly.
     */
    long sendLenght;
    long fileSize;
    String upPath;
    /**
     * Set by stop(). Both send loops check it before each chunk, and the WebSocket callbacks also
     * check it before doing any work.
     */
    boolean isStop;
    /**
     * Set once every byte has been counted. In the WebSocket path it also unlocks the reading of
     * the end reply in onMessage and keeps onClose from reporting a failure.
     */
    boolean isComplete;
    /**
     * Set only by UploadOnEvent.onClose, and it is what ends the wait loop in uploadByWebSocket.
     */
    boolean isClose;

    OnUploadListener listener;
    Context context;

    // WebSocket上传相关参数
    String websocketUrl;
    WebSocketConnecter webSocket = null;

    // Socket上传相关参数
    String socketHost;
    int socketPort;
    Socket socket;
    OutputStream socketOut;
    InputStream socketIn;

    /**
     * The fileId names the server-side file in the request and is replaced by the one returned in
     * UploadEndInfo. The context is used to read the logged-in user's name, password and id.
     */
    public Uploader(long serverId, int taskId, long fileId, boolean isWebSocket, Context context) {
        this.serverId = serverId;
        this.taskId = taskId;
        this.fileId = fileId;
        this.isWebSocket = isWebSocket;
        this.context = context;
    }

    public void upload(Mode mode, String path) {
        this.mode = mode;
        this.upPath = path;
        // File.length() gives 0 for a missing file, and this value is the target that sendLenght
        // must reach.
        this.fileSize = new File(path).length();

        if (isWebSocket) {
            uploadByWebSocket();
        } else {
            uploadBySocket();
        }
    }

    /** 通过WebSocket上传文件数据，阻塞直到连接关闭 */
    private void uploadByWebSocket() {
        // Both credentials must be present. If either is missing, the upload fails with
        // ERROR_CODE_COLSE before any connection is opened.
        String username = LoginedUser.getLoginName(context);
        String password = LoginedUser.getLoginPassword(context);
        if (username == null || password == null) {
            if (listener != null) listener.onError(ERROR_CODE_COLSE, sendLenght, taskId, serverId);
            return;
        }

        // 与WebSocket建立链接
        boolean isConnect = initWebSocket();
        if (!isConnect) {
            if (listener != null) listener.onError(ERROR_CODE_COLSE, sendLenght, taskId, serverId);
            return;
        }

        // In every mode the request header bytes are followed directly by the mode body in one
        // binary message, and the two copy loops only join them.
        if (mode == Mode.TALKFILE) {
            try {
                RequestInfo queryRequest = new RequestInfo(12,
                        serverId, username, password);
                byte[] request = ByteUtils.toBytes(queryRequest);
                TalkFileIoInfo talkFileIoInfo = new TalkFileIoInfo(LoginedUser.getId(context), fileId);
                byte[] buffer = ByteUtils.toBytes(talkFileIoInfo);
                byte[] data = new byte[request.length + buffer.length];
                for (int i = 0; i < request.length; ++i) {
                    data[i] = request[i];
                }
                for (int i = 0; i < buffer.length; ++i) {
                    data[request.length + i] = buffer[i];
                }
                webSocket.send(data);
                // Blocks the calling thread, polling every 800 ms, until onClose sets isClose. The
                // file data goes out from onMessage, not from here, so upload() returns only once
                // the connection has closed for any reason.
                while (!isClose) {
                    Thread.sleep(800);
                }
            } catch (Exception e) {
                e.printStackTrace();
                destroyWebSocket();
            }
        } else if (mode == Mode.NORMAL || mode == Mode.RESUME) {
            try {
                RequestInfo queryRequest = new RequestInfo(3,
                        serverId, username, password);
                byte[] request = ByteUtils.toBytes(queryRequest);
                UploadResumeInfo uploadResumeInfo = new UploadResumeInfo(LoginedUser.getId(context), 0, fileId, version);
                byte[] response = ByteUtils.toBytes(uploadResumeInfo);
                byte[] data = new byte[request.length + response.length];
                for (int i = 0; i < request.length; ++i) {
                    data[i] = request[i];
                }
                for (int i = 0; i < response.length; ++i) {
                    data[request.length + i] = response[i];
                }
                webSocket.send(data);
                while (!isClose) {
                    Thread.sleep(800);
                }
            } catch (Exception e) {
                e.printStackTrace();
                destroyWebSocket();
            }
        } else if (mode == Mode.EDIT) {
            try {
                RequestInfo queryRequest = new RequestInfo(10,
                        serverId, username, password);
                byte[] request = ByteUtils.toBytes(queryRequest);
                // Unlike the resume request, the edit request also sends the measured fileSize.
                EditInfo editInfo = new EditInfo(LoginedUser.getId(context), 0, fileId, fileSize, version);
                byte[] response = ByteUtils.toBytes(editInfo);
                byte[] data = new byte[request.length + response.length];
                for (int i = 0; i < request.length; ++i) {
                    data[i] = request[i];
                }
                for (int i = 0; i < response.length; ++i) {
                    data[request.length + i] = response[i];
                }
                webSocket.send(data);
                while (!isClose) {
                    Thread.sleep(800);
                }
            } catch (Exception e) {
                e.printStackTrace();
                destroyWebSocket();
            }
        }
    }

    /** 通过Socket上传文件数据 */
    private void uploadBySocket() {
        String username = LoginedUser.getLoginName(context);
        String password = LoginedUser.getLoginPassword(context);
        if (username == null || password == null) {
            if (listener != null) listener.onError(ERROR_CODE_COLSE, sendLenght, taskId, serverId);
            return;
        }

        // 与Socket建立链接
        boolean isConnect = initSocket();
        if (!isConnect) {
            if (listener != null) listener.onError(ERROR_CODE_COLSE, sendLenght, taskId, serverId);
            return;
        }

        try {
            if (mode == Mode.NORMAL || mode == Mode.RESUME) {
                RequestInfo queryRequest = new RequestInfo(3,
                        serverId, username, password);
                byte[] request = ByteUtils.toBytes(queryRequest);

                UploadResumeInfo uploadResumeInfo = new UploadResumeInfo(LoginedUser.getId(context), 0, fileId, version);
                byte[] response = ByteUtils.toBytes(uploadResumeInfo);

                // The header and body are written back to back and flushed together, because the
                // reply is read from socketIn right after this step.
                socketOut.write(request);
                socketOut.write(response);
                socketOut.flush();
            } else if (mode == Mode.EDIT) {
                RequestInfo queryRequest = new RequestInfo(10,
                        serverId, username, password);
                byte[] request = ByteUtils.toBytes(queryRequest);

                EditInfo queryResponse = new EditInfo(LoginedUser.getId(context), 0, fileId, fileSize, version);
                byte[] response = ByteUtils.toBytes(queryResponse);

                socketOut.write(request);
                socketOut.write(response);
                socketOut.flush();
            } else if (mode == Mode.TALKFILE) {
                RequestInfo queryRequest = new RequestInfo(12,
                        serverId, username, password);
                byte[] request = ByteUtils.toBytes(queryRequest);

                TalkFileIoInfo talkFileIoInfo = new TalkFileIoInfo(LoginedUser.getId(context), fileId);
                byte[] response = ByteUtils.toBytes(talkFileIoInfo);

                socketOut.write(request);
                socketOut.write(response);
                socketOut.flush();
            }

            // Reads from the same buffered stream. A positive message code means the server
            // refused, which is reported as ERROR_CODE_EXCEPTION.
            ResponseInfo queryUploadResponse = ByteUtils.fromBytes(String.valueOf(serverId), socketIn, ResponseInfo.class);
            Logs.v(TAG, "responseInfo  CODE:" + queryUploadResponse.getMsgCode());
            if (queryUploadResponse.getMsgCode() > 0) {
                if (listener != null)
                    listener.onError(ERROR_CODE_EXCEPTION, sendLenght, taskId, serverId);
                return;
            }

            // The server says how many bytes it already holds. For example, a reply of 16384 for a
            // 20000-byte file makes the seek below start at 16384, leaving 3616 bytes to send.
            // EDIT and TALKFILE start from the current sendLenght instead.
            if (mode == Mode.NORMAL || mode == Mode.RESUME) {
                UploadResumeReplyInfo replyInfo = ByteUtils.fromBytes(
                        String.valueOf(serverId), socketIn, UploadResumeReplyInfo.class);
                sendLenght = replyInfo.getDoneLength();
                Logs.i(TAG, "服务器收到字节数 = " + sendLenght);
            }

            if (listener != null) listener.onSatrt(taskId, serverId);

            BufferRandomAccessFile brfile = new BufferRandomAccessFile(upPath, "rw");
            brfile.seek(sendLenght);

            byte[] buffer = new byte[UP_BUFFER_SIZE];
            // Each pass reads up to 8192 bytes, sends them, adds the count to sendLenght and
            // reports progress. A short final read is copied into an array of exact size so that
            // no stale bytes from the previous chunk go out. The loop ends at end of file or once
            // stop() sets isStop.
            while (!isStop) {
                int readLength = brfile.read(buffer);
                if (readLength == -1) break;
                if (readLength == buffer.length) {
                    sendLenght += buffer.length;
                    socketOut.write(buffer);
                } else if (readLength < buffer.length) {
                    sendLenght += readLength;
                    byte[] b = new byte[readLength];
                    System.arraycopy(buffer, 0, b, 0, Math.min(buffer.length, readLength));
                    socketOut.write(b);
                }

                if (listener != null) listener.onUpLength(sendLenght, fileSize, taskId, serverId);
            }

            // Pushes out the buffered tail before the server's end reply is awaited.
            socketOut.flush();
            brfile.close();

            // Success needs sendLenght to match the length measured in upload(). A stop ends up in
            // the else branch, as does a file that grew after it was measured.
            if (sendLenght == fileSize) {
                isComplete = true;
                try {
                    // TALKFILE reads no end reply, so onComplete gets the fileId from the
                    // constructor and the version given through setVersion. The other modes
                    // replace both with the server's values.
                    if (mode != Mode.TALKFILE) {
                        UploadEndInfo uploadEndInfo = ByteUtils.fromBytes(String.valueOf(serverId), socketIn, UploadEndInfo.class);
                        fileId = uploadEndInfo.getFileId();
                        version = uploadEndInfo.getVersion();
                        Logs.i(TAG, "上传返回结果   taskId:" + taskId + " fileId:" + fileId + " version:" + version);
                    }

                    if (listener != null) listener.onComplete(taskId, fileId, version, serverId);
                    destroySocket();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) listener.onError(ERROR_CODE_EXCEPTION, sendLenght, taskId, serverId);
                    destroySocket();
                }
            } else {
                // A short transfer counts as a stop if stop() was called, and otherwise as
                // ERROR_CODE_COLSE. Because stop() also closes the socket, a write in progress
                // usually throws and is reported by the outer catch as ERROR_CODE_EXCEPTION
                // instead.
                if (isStop) {
                    if (listener != null) listener.onStop(taskId, serverId);
                } else {
                    if (listener != null)
                        listener.onError(ERROR_CODE_COLSE, sendLenght, taskId, serverId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) listener.onError(ERROR_CODE_EXCEPTION, sendLenght, taskId, serverId);
            destroySocket();
        }
    }

    /** 与WebSocket建立链接 */
    private boolean initWebSocket() {
        boolean isConnect = false;
        try {
            webSocket = WebSocketConnecter.getInstance(websocketUrl, WebSocketConnecter.DraftMode.Draft_17);
            webSocket.setOnEventListener(new UploadOnEvent());
            webSocket.setConnectTimeout(5000);
            isConnect = webSocket.connectBlocking();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnect;
    }

    /**
     * The field is cleared only after close() returns, so if close throws, webSocket stays set.
     */
    private void destroyWebSocket() {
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
     * Both streams are buffered, so every write must be flushed before the server will see it.
     */
    private boolean initSocket() {
        boolean isConnect = false;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(socketHost, socketPort), 5000);
            socketIn = new BufferedInputStream(socket.getInputStream());
            socketOut = new BufferedOutputStream(socket.getOutputStream());
            isConnect = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isConnect;
    }

    /**
     * Shuts down input and output before closing, and the socket field is cleared only if none of
     * these calls throws.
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
     * isStop is set first so that the send loops and callbacks see it. After that, a WebSocket
     * uploader, or one whose connecter exists, closes the WebSocket, and any other uploader closes
     * the socket.
     */
    public void stop() {
        this.isStop = true;
        if (isWebSocket || webSocket != null) {
            destroyWebSocket();
        } else {
            destroySocket();
        }
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setWebsocketUrl(String url) {
        this.websocketUrl = url;
    }

    public void setSocketHost(String socketHost) {
        this.socketHost = socketHost;
    }

    public void setSocketPort(int socketPort) {
        this.socketPort = socketPort;
    }

    public void setOnUploadListener(OnUploadListener listener) {
        this.listener = listener;
    }

    /**
     * Drives the WebSocket transfer across callbacks. The first non-empty binary message is parsed
     * as the server's response, plus the resume reply where one applies, and it starts the file
     * send. Frame writes counted in onRealityWrite track progress, and a later message is read as
     * the end reply only after isComplete is set.
     */
    final class UploadOnEvent implements WebSocketConnecter.OnEventListener {

        /**
         * isReadResponse makes the response parsing happen only once. isSendFile keeps
         * onRealityWrite from counting frames written before file sending began, such as the
         * request itself.
         */
        boolean isReadResponse;
        boolean isSendFile;
        BufferRandomAccessFile brfile;

        @Override
        public void onOpen() {
            Logs.i(TAG, "WebSocketConnecter onOpen()");
        }

        /**
         * This is the only place that ends the wait in uploadByWebSocket and the only place that
         * reports a stop or failure for the WebSocket path. After a completed upload it stays
         * silent, because onComplete has already been sent.
         */
        @Override
        public void onClose(int code) {
            Logs.i(TAG, "WebSocketConnecter onClose() code: " + code);
            isClose = true;
            if (!isComplete && listener != null) {
                if (isStop) {
                    listener.onStop(taskId, serverId);
                } else {
                    listener.onError(ERROR_CODE_COLSE, sendLenght, taskId, serverId);
                }
            }
            try {
                if (brfile != null) brfile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(String message) {
            Logs.i(TAG, "WebSocketConnecter onMessage() message:" + message);
        }

        @Override
        public void onMessage(ByteBuffer blob) {
            if (blob == null || isStop) return;
            // The whole backing array is parsed, whatever the buffer's position and limit are.
            final byte[] buffer = blob.array();
            if (!isReadResponse) {
                if (buffer == null || buffer.length == 0) return;
                isReadResponse = true;
                try {
                    Logs.v(TAG, "buffer : " + buffer.length);
                    InputStream in = new ByteArrayInputStream(buffer);
                    ResponseInfo initUploadResponse = ByteUtils.fromBytes(String.valueOf(serverId), in, ResponseInfo.class);
                    Logs.e(TAG, "CODE:" + initUploadResponse.getMsgCode() + "  TYPE:" + initUploadResponse.getMsgType());
                    // A refusal closes the connection, and onClose then reports ERROR_CODE_COLSE
                    // because isComplete is still false.
                    if (initUploadResponse.getMsgCode() > 0) {
                        destroyWebSocket();
                        return;
                    }
                    UploadResumeReplyInfo uploadResumeReplyInfo = null;
                    if (mode == Mode.NORMAL || mode == Mode.RESUME) {
                        uploadResumeReplyInfo = ByteUtils.fromBytes(String.valueOf(serverId), in, UploadResumeReplyInfo.class);
                        sendLenght = uploadResumeReplyInfo.getDoneLength();
                        Logs.i(TAG, "服务器收到字节数 = " + sendLenght);
                    }
                    if (listener != null) listener.onSatrt(taskId, serverId);

                    // 上传文件
                    brfile = new BufferRandomAccessFile(upPath, "rw");
                    brfile.seek(sendLenght);
                    byte[] bufferFile = new byte[UP_BUFFER_SIZE];
                    // Chunks are sent from inside this callback, and sendLenght is left alone
                    // here. Progress is counted only when onRealityWrite sees each frame written.
                    while (!isStop) {
                        int readLength = brfile.read(bufferFile);
                        if (readLength == -1) break;
                        isSendFile = true;
                        if (readLength == bufferFile.length) {
                            webSocket.send(bufferFile);
                        } else if (readLength < bufferFile.length) {
                            byte[] b = new byte[readLength];
                            System.arraycopy(bufferFile, 0, b, 0, Math.min(bufferFile.length, readLength));
                            webSocket.send(b);
                        }
                    }
                    brfile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    destroyWebSocket();
                }
            } else {
                // Any message that arrives before all bytes have been counted is ignored.
                if (!isComplete || buffer == null || buffer.length == 0) return;
                try {
                    InputStream in = new ByteArrayInputStream(buffer);
                    UploadEndInfo uploadEndInfo = ByteUtils.fromBytes(String.valueOf(serverId), in, UploadEndInfo.class);
                    fileId = uploadEndInfo.getFileId();
                    version = uploadEndInfo.getVersion();
                    Logs.i(TAG, "上传返回结果   taskId:" + taskId + " fileId:" + fileId + " version:" + version);
                    if (listener != null)
                        listener.onComplete(taskId, fileId, version, serverId);
                    // Closing after onComplete means onClose finds isComplete true and reports
                    // nothing more.
                    destroyWebSocket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(Exception ex) {
            ex.printStackTrace();
            // Only closes the connection, leaving the listener notification to onClose.
            destroyWebSocket();
        }

        @Override
        public void onRealityWrite(byte[] data) {
            Logs.i(TAG, "data : " + data.length);
            if (!isSendFile || data == null || isStop) return;
            // 每帧含8字节头部，不计入文件数据长度
            sendLenght += (data.length - 8);
            if (listener != null)
                listener.onUpLength(sendLenght, fileSize, taskId, serverId);
            if (sendLenght == fileSize) {
                Logs.i(TAG, "文件上传完成");
                isComplete = true;
                isSendFile = false;
            }
        }
    }
}
