/*
 * Reads one push message from an input stream. A fixed header is parsed and its checksum
 * recomputed and compared, and the header's push type then picks a reader that consumes the body,
 * wraps it in a SendInfo object and hands it to mConfig.mPushListener under mKey. Many readers
 * then acknowledge by serializing a PushResponseInfo with the same type and identity and passing
 * it to mConfig.mResponseListener; others return true without replying. Every reader catches its
 * own exceptions, logs them and returns false, so onReceiver's result says whether the message was
 * accepted and, where one is sent, acknowledged.
 */
package com.bradarel.core.socket.dispatch;

import com.bradarel.app.Logger;
import com.bradarel.core.socket.dispatch.comm.PushHeaderInfo;
import com.bradarel.core.socket.dispatch.comm.PushResponseInfo;
import com.bradarel.core.socket.dispatch.comm.SendInfoAuthorizationApply;
import com.bradarel.core.socket.dispatch.comm.SendInfoAuthorizationDone;
import com.bradarel.core.socket.dispatch.comm.SendInfoAuthorizationResult;
import com.bradarel.core.socket.dispatch.comm.SendInfoCapacity;
import com.bradarel.core.socket.dispatch.comm.SendInfoClientUpdate;
import com.bradarel.core.socket.dispatch.comm.SendInfoDiskSpaceLimit;
import com.bradarel.core.socket.dispatch.comm.SendInfoDocNotify;
import com.bradarel.core.socket.dispatch.comm.SendInfoDownloadAudit;
import com.bradarel.core.socket.dispatch.comm.SendInfoExtensionMsg;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileBroken;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileChange;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileLock;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileUnLockRequest;
import com.bradarel.core.socket.dispatch.comm.SendInfoFolderChange;
import com.bradarel.core.socket.dispatch.comm.SendInfoForceUnlock;
import com.bradarel.core.socket.dispatch.comm.SendInfoIdentity;
import com.bradarel.core.socket.dispatch.comm.SendInfoInterestNotify;
import com.bradarel.core.socket.dispatch.comm.SendInfoLogin;
import com.bradarel.core.socket.dispatch.comm.SendInfoMail;
import com.bradarel.core.socket.dispatch.comm.SendInfoProcessLauncher;
import com.bradarel.core.socket.dispatch.comm.SendInfoProcessPlayer;
import com.bradarel.core.socket.dispatch.comm.SendInfoSigning;
import com.bradarel.core.socket.dispatch.comm.SendInfoUserSpaceLimit;
import com.bradarel.core.socket.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 接收推送消息。
 */
public class PushReceiverImpl extends PushReceiver {
    /**
     * Tag given to Logger.i when each parsed header is logged.
     */
    final static String TAG = PushReceiverImpl.class.getName();

    /**
     * The key and config are handed to PushReceiver; the readers below use mKey to label every
     * listener callback and mConfig for both the push and the response listener.
     */
    public PushReceiverImpl(String key, PushConfig config) {
        super(key, config);
    }

    /**
     * Each call consumes one header plus whatever its reader takes of the body; a header rejected
     * by either test returns false without touching the body.
     */
    @Override
    public boolean onReceiver(InputStream stream) throws Exception {
        PushHeaderInfo info = ByteUtils.fromBytes(stream, PushHeaderInfo.class);
        // The header is logged before it is validated, so rejected headers appear in the log too.
        Logger.i(TAG, mKey + " - " + info);
        int pushType = info.getPushType();
        long identity = info.getIdentity();
        int pushLength = info.getPushLength();
        int checkDigit = info.getCheckDigit();
        // The expected checksum is rebuilt from the three header fields and compared below with
        // the checkDigit carried in the header.
        int checkIntDigit = checkIntDigit(pushType, identity, pushLength);
        // An all-zero header whose rebuilt checksum is also zero is turned away here, because the
        // checksum test alone would accept it as a match of zero against zero.
        boolean tcpScanner = pushType == 0 && identity == 0 && pushLength == 0 && checkDigit == 0 && checkIntDigit == 0;
        if (tcpScanner) {
            return false;
        }
        // A mismatch returns false before any body bytes are read.
        if (checkDigit != checkIntDigit) {
            return false;
        }
        // Only a header that passes both tests reaches a reader, and the reader's result becomes
        // the result of this call.
        return handler(stream, pushType, identity, pushLength);
    }

    /**
     * Sums three per-field values from ByteUtils: pushType and pushLength go through checkIntDigit
     * with different second arguments, 1 and 2, and identity through checkLongDigit. Changing
     * either argument or which field gets which changes the sum the sender's checkDigit must
     * equal.
     */
    private int checkIntDigit(int pushType, long identity, int pushLength) throws Exception {
        return ByteUtils.checkIntDigit(pushType, 1) +
                ByteUtils.checkLongDigit(identity) +
                ByteUtils.checkIntDigit(pushLength, 2);
    }

    private boolean handler(InputStream stream, int pushType, long identity, int pushLength) {
        boolean result;
        // The case labels are PushType constants, which the language requires to be compile-time
        // constants with distinct values; any type not listed drops to the default reader.
        switch (pushType) {
            case PushType.PUSH_TYPE_EXCEPTION:
                //接收传送数据发生异常消息反应。
                result = readExceptionDataFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_CONNECTION:
                //接收彼此心跳连接反应。
                result = readConnectionFromSocket(stream, pushType, identity);
                break;
            case PushType.PUSH_TYPE_FORCE_OFFLINE:
                //服务器强制使用者离线回应。
                result = forceUserOffline(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_INTEREST_NOTIFY:
                //客户端接收推送文档。
                result = readInterestNotifyFromSocket(stream, pushType, identity, pushLength);
                break;
            // File change, folder change and client update each decode their own body class and
            // then acknowledge.
            case PushType.PUSH_TYPE_FILE_CHANGE:
                result = readFileChangeFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_FOLDER_CHANGE:
                result = readFolderChangeFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_CLIENT_UPDATE:
                result = readVersionUpdateFromSocket(stream, pushType, identity, pushLength);
                break;
            // Delete user carries only the header identity; its reader reads nothing from the
            // stream and sends no response.
            case PushType.PUSH_TYPE_DELETE_USER:
                result = readDeleteUserFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_FILE_LOCK:
                result = readFileLockFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK:
                result = readFileUnLockFromSocket(stream, pushType, identity, pushLength);
                break;
            // Unlock request and unlock reject decode the same body class and are not
            // acknowledged; the listener can only tell them apart by pushType.
            case PushType.PUSH_TYPE_FILE_UNLOCK_REQUEST:
                result = readApplyFileUnLockFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK_REJECT:
                result = readRejectFileUnLockFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_LOGIN_SUCCESS:
                //接收客户端用户登入回应。
                result = readLoginResultFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_LOGIN_ERROR:
                //只通知标识，不回应，返回 false。
                if (mConfig.mPushListener != null) {
                    // Only the header identity is delivered; the body, if any, is not read, and no
                    // PushResponseInfo is sent.
                    mConfig.mPushListener.onPush(mKey, pushType, new SendInfoIdentity(identity));
                }
                // A fixed false reports this type as not handled, the same result a failing reader
                // gives.
                result = false;
                break;
            // Process player and launcher bodies are decoded and delivered without an
            // acknowledgement; process delete passes only the identity.
            case PushType.PUSH_TYPE_PROCESS_NODE_PLAYER:
                result = readProcessPlayerFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_PROCESS_LAUNCHER:
                result = readProcessLauncherFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_PROCESS_DEL:
                result = readProcessDelFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_MAIL_NEW:
                result = readEmailFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_EXTENSION_MSG:
                result = readExtensionMessageFromSocket(stream, pushType, identity, pushLength);
                break;
            // The three authorization stages each decode their own class and are all acknowledged
            // with the pushType they arrived with.
            case PushType.PUSH_TYPE_AUTHORIZATION_APPLY_2:
                result = readApplyAuthorizationFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_RESULT_2:
                result = readApplyAuthorizationResultFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_DONE_2:
                result = readApplyAuthorizationDoneFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_DOC_NOTIFY:
                result = readDocNotifyFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_DOWNLOAD_AUDIT:
                result = readDownloadAuditFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_DISK_SPACE_LIMIT:
                result = readDiskSpaceLimitMessageFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_FILE_BROKEN:
                //接收文档损坏消息。
                result = readBrokenFromSocket(stream, pushType, identity, pushLength);
                break;
            // Capacity and signing are delivered without an acknowledgement, unlike the disk and
            // user space limit types around them, which reply.
            case PushType.PUSH_TYPE_CAPACITY:
                result = readCapacityMessageFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_SIGNING:
                result = readDocSigningFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_USER_SPACE_LIMIT:
                result = readUserSpaceLimitMessageFromSocket(stream, pushType, identity, pushLength);
                break;
            // Exchange rule carries only the identity but, unlike the other identity-only types,
            // is acknowledged.
            case PushType.PUSH_TYPE_EXCHANGE_RULE:
                result = readExchangeRuleFromSocket(stream, pushType, identity, pushLength);
                break;
            case PushType.PUSH_TYPE_FORCE_UN_LOCK:
                result = readForceUnlockFromSocket(stream, pushType, identity, pushLength);
                break;
            default:
                //接收未知类型数据。
                result = readUnKnowTypeDataFromSocket(stream, pushLength);
                break;
        }
        return result;
    }

    /**
     * 接收客户端用户登入回应。
     */
    private boolean readLoginResultFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            // With pushLength zero or negative nothing is read or delivered, yet the method still
            // returns true.
            if (pushLength > 0) {
                byte[] bytes = readBytes(stream, pushLength);
                // The last byte is left out of the socket id: with pushLength 5, five bytes are
                // read and the first four are decoded as UTF-8. If the stream ends before any byte
                // arrives, length is -1, the String constructor throws, and the catch returns
                // false.
                int length = bytes.length - 1;
                String socketId = new String(bytes, 0, length, StandardCharsets.UTF_8);
                SendInfoLogin info = new SendInfoLogin();
                info.setSocketId(socketId);
                if (mConfig.mPushListener != null) {
                    mConfig.mPushListener.onPush(mKey, pushType, info);
                }
            }
            // A login result is never acknowledged; true only means the bytes were read and the
            // listener returned.
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 接收彼此心跳连接反应
     */
    private boolean readConnectionFromSocket(InputStream stream, int pushType, long identity) {
        // A heartbeat has no body to read; the header alone was consumed by onReceiver.
        try {
            if (mConfig.mPushListener != null) {
                // Every heartbeat hands the listener the local receive time in milliseconds,
                // whether or not a reply follows.
                mConfig.mPushListener.onPushTime(mKey, System.currentTimeMillis());
            }
            // The heartbeat is echoed as a PushResponseInfo only when client_heart_beat is false;
            // when it is true the method returns true without writing anything.
            if (!mConfig.client_heart_beat) {
                return writeResponse(pushType, identity);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 接收传送数据发生异常消息反应
     */
    private boolean readExceptionDataFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            // Type 0 is only acknowledged; its body is read off by declared length and discarded,
            // so the stream stays aligned for the next header.
            if (pushLength > 0) {
                readBytes(stream, pushLength);
            }
            // The acknowledgement is sent whether or not a body was present.
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Forced offline delivers only the header identity wrapped in SendInfoIdentity; nothing is
     * read from the stream and no response is written.
     */
    private boolean forceUserOffline(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoIdentity info = new SendInfoIdentity(identity);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, info);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * The body is decoded straight from the stream by ByteUtils.fromBytes and pushLength is not
     * consulted, so how many bytes are consumed depends on how that class is decoded. The reply
     * follows the listener call, so a listener that throws leaves the message unacknowledged and
     * the method returns false.
     */
    private boolean readInterestNotifyFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoInterestNotify notify = ByteUtils.fromBytes(stream, SendInfoInterestNotify.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, notify);
            }
            // The send result becomes this method's result, so a failed acknowledgement reports
            // the whole message as unhandled.
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Decode, deliver, then acknowledge, the same sequence the interest-notify reader uses.
     */
    private boolean readFileChangeFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoFileChange change = ByteUtils.fromBytes(stream, SendInfoFileChange.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, change);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Same sequence as the file change reader, with SendInfoFolderChange as the body class.
     */
    private boolean readFolderChangeFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoFolderChange change = ByteUtils.fromBytes(stream, SendInfoFolderChange.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, change);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Decoded as SendInfoClientUpdate and acknowledged only after the listener has returned.
     */
    private boolean readVersionUpdateFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoClientUpdate update = ByteUtils.fromBytes(stream, SendInfoClientUpdate.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, update);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Identity-only: the stream is not read and the method returns true without replying.
     */
    private boolean readDeleteUserFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoIdentity info = new SendInfoIdentity(identity);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, info);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * File lock is decoded and acknowledged, whereas the matching unlock type is identity-only and
     * gets no reply.
     */
    private boolean readFileLockFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoFileLock lock = ByteUtils.fromBytes(stream, SendInfoFileLock.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, lock);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Nothing beyond the header is used; the identity alone is delivered and no response is
     * written.
     */
    private boolean readFileUnLockFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoIdentity info = new SendInfoIdentity(identity);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, info);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Decoded and delivered but not acknowledged; the result is true once the listener returns.
     */
    private boolean readApplyFileUnLockFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoFileUnLockRequest request = ByteUtils.fromBytes(stream, SendInfoFileUnLockRequest.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, request);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Decodes the same class as the unlock request reader, so the listener distinguishes the two
     * by pushType only.
     */
    private boolean readRejectFileUnLockFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoFileUnLockRequest request = ByteUtils.fromBytes(stream, SendInfoFileUnLockRequest.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, request);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Decoded as SendInfoFileBroken and acknowledged after delivery.
     */
    private boolean readBrokenFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoFileBroken broken = ByteUtils.fromBytes(stream, SendInfoFileBroken.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, broken);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Decoded and delivered with no acknowledgement; a decoding or listener exception is the only
     * way to get false.
     */
    private boolean readProcessPlayerFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoProcessPlayer player = ByteUtils.fromBytes(stream, SendInfoProcessPlayer.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, player);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Same handling as the process player reader, with SendInfoProcessLauncher as the body class.
     */
    private boolean readProcessLauncherFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoProcessLauncher launcher = ByteUtils.fromBytes(stream, SendInfoProcessLauncher.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, launcher);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Identity-only, like delete user: no stream read and no reply.
     */
    private boolean readProcessDelFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        try {
            SendInfoIdentity info = new SendInfoIdentity(identity);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, info);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 接收邮件消息。
     */
    private boolean readEmailFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Acknowledged after delivery, so a listener exception suppresses the reply.
        try {
            SendInfoMail mail = ByteUtils.fromBytes(stream, SendInfoMail.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, mail);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 申请授权。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readApplyAuthorizationFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Decoded, delivered, then acknowledged; the reply carries the same pushType, so each
        // authorization stage is confirmed separately.
        try {
            SendInfoAuthorizationApply apply = ByteUtils.fromBytes(stream, SendInfoAuthorizationApply.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, apply);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 申请授权的结果。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readApplyAuthorizationResultFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Same decode-deliver-acknowledge sequence as the apply stage, with
        // SendInfoAuthorizationResult.
        try {
            SendInfoAuthorizationResult result = ByteUtils.fromBytes(stream, SendInfoAuthorizationResult.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, result);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 申请授权过有效被收回时。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readApplyAuthorizationDoneFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Same sequence again, with SendInfoAuthorizationDone as the body class.
        try {
            SendInfoAuthorizationDone done = ByteUtils.fromBytes(stream, SendInfoAuthorizationDone.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, done);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 服务器推送文档通知。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readDocNotifyFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Decoded as SendInfoDocNotify and acknowledged after the listener returns.
        try {
            SendInfoDocNotify notify = ByteUtils.fromBytes(stream, SendInfoDocNotify.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, notify);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 文档下载审计。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readDownloadAuditFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Decoded as SendInfoDownloadAudit and acknowledged after the listener returns.
        try {
            SendInfoDownloadAudit audit = ByteUtils.fromBytes(stream, SendInfoDownloadAudit.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, audit);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 拓展消息解析。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readExtensionMessageFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Decoded as SendInfoExtensionMsg; the result is whatever the acknowledgement send
        // returns.
        try {
            SendInfoExtensionMsg msg = ByteUtils.fromBytes(stream, SendInfoExtensionMsg.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, msg);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 容量消息解析。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readCapacityMessageFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // No acknowledgement: true is returned as soon as the listener returns.
        try {
            SendInfoCapacity capacity = ByteUtils.fromBytes(stream, SendInfoCapacity.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, capacity);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 系统磁盘空间限制消息解析。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readDiskSpaceLimitMessageFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Unlike capacity, the disk space limit message is acknowledged after delivery.
        try {
            SendInfoDiskSpaceLimit limit = ByteUtils.fromBytes(stream, SendInfoDiskSpaceLimit.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, limit);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 文档签名处理。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readDocSigningFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Signing messages are delivered without any reply, as capacity messages are.
        try {
            SendInfoSigning signing = ByteUtils.fromBytes(stream, SendInfoSigning.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, signing);
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 用户空间限制消息解析。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readUserSpaceLimitMessageFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Acknowledged after delivery, matching the disk space limit reader.
        try {
            SendInfoUserSpaceLimit limit = ByteUtils.fromBytes(stream, SendInfoUserSpaceLimit.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, limit);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 交换规则消息解析。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readExchangeRuleFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // No body is read; the identity from the header is delivered and then acknowledged.
        try {
            SendInfoIdentity info = new SendInfoIdentity(identity);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, info);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 强制解锁。
     *
     * @param stream    数据流。
     * @param pushType  推送类型。
     * @param identity  每条数据的标识。
     * @param pushLength 数据长度。
     */
    private boolean readForceUnlockFromSocket(InputStream stream, int pushType, long identity, int pushLength) {
        // Decoded as SendInfoForceUnlock and acknowledged, unlike the identity-only unlock type.
        try {
            SendInfoForceUnlock unlock = ByteUtils.fromBytes(stream, SendInfoForceUnlock.class);
            if (mConfig.mPushListener != null) {
                mConfig.mPushListener.onPush(mKey, pushType, unlock);
            }
            return writeResponse(pushType, identity);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * 不确定的数据类型。
     */
    private boolean readUnKnowTypeDataFromSocket(InputStream stream, int length) {
        // Drains length bytes so the next header starts where it should. The result is true when
        // length is 0 or at least one byte arrived: length 10 with only 3 bytes before end of
        // stream still gives true, while no bytes at all gives false. A negative length makes
        // readBytes allocate a negative-size buffer, which throws and is caught as false.
        try {
            byte[] bytes = readBytes(stream, length);
            return length == 0 || bytes.length > 0;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /**
     * Reads up to length bytes in chunks of at most 8192, stopping early at end of stream, so the
     * array can be shorter than length. For length 20000 the buffer holds 8192 bytes and full
     * reads take 8192, 8192, then 3616. Length 0 makes an empty buffer, skips the loop and returns
     * an empty array.
     */
    private static byte[] readBytes(InputStream stream, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            // A read may return fewer bytes than requested, so remaining drops by the actual
            // count, and the request never exceeds what is still owed.
            int count = stream.read(buffer, 0, Math.min(buffer.length, remaining));
            // End of stream ends the loop instead of throwing; callers receive the bytes gathered
            // so far.
            if (count == -1) {
                break;
            }
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    /**
     * Serializes a PushResponseInfo carrying the received pushType and identity and passes it to
     * mConfig.mResponseListener, which PushSocketDispatcher sets to itself so the bytes go out on
     * its socket. Any exception, a null listener included, is logged and returned as false, as is
     * a false from onResponse.
     */
    private boolean writeResponse(int pushType, long identity) {
        try {
            byte[] bytes = ByteUtils.toBytes(new PushResponseInfo(pushType, identity));
            return mConfig.mResponseListener.onResponse(bytes);
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }
}
