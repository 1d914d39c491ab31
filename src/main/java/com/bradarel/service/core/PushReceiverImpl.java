package com.bradarel.service.core;

import com.bradarel.log.Log;
import com.bradarel.service.core.comm.push.PushHeaderInfo;
import com.bradarel.service.core.comm.push.PushResponseInfo;
import com.bradarel.service.core.comm.push.SendInfoAuthorizationApply;
import com.bradarel.service.core.comm.push.SendInfoAuthorizationApply2;
import com.bradarel.service.core.comm.push.SendInfoAuthorizationDone2;
import com.bradarel.service.core.comm.push.SendInfoAuthorizationResult;
import com.bradarel.service.core.comm.push.SendInfoAuthorizationResult2;
import com.bradarel.service.core.comm.push.SendInfoClientUpdate;
import com.bradarel.service.core.comm.push.SendInfoDocNotify2;
import com.bradarel.service.core.comm.push.SendInfoExtensionMsgInfo;
import com.bradarel.service.core.comm.push.SendInfoFileBroken;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileChange;
import com.bradarel.service.core.comm.push.SendInfoFileLock;
import com.bradarel.service.core.comm.push.SendInfoFileUnLockRequest;
import com.bradarel.service.core.comm.push.SendInfoFolderChange;
import com.bradarel.core.socket.dispatch.comm.SendInfoIdentity;
import com.bradarel.service.core.comm.push.SendInfoInterestNotify;
import com.bradarel.service.core.comm.push.SendInfoMail;
import com.bradarel.service.core.comm.push.SendInfoMessage;
import com.bradarel.service.core.comm.push.SendInfoMessageRead;
import com.bradarel.service.core.comm.push.SendInfoProcessLauncher;
import com.bradarel.service.core.comm.push.SendInfoProcessPlayer;
import com.bradarel.service.core.comm.push.SendInfoUserOnline;

import java.io.InputStream;

public class PushReceiverImpl extends PushReceiver {

    static final String TAG = PushReceiverImpl.class.getName();

    public PushReceiverImpl(OnResponseListener response, OnPushListener listener, String key, boolean client_heart_beat) {
        super(response, listener, key, client_heart_beat);
    }

    @Override
    public boolean onReceiver(InputStream input) throws Exception {
        // Reads one fixed push header, validates it, then hands the same stream to the handler for
        // that type; returning false ends the receive loop of the caller.
        PushHeaderInfo info = ByteUtils.fromBytes(input, PushHeaderInfo.class);
        Log.i(TAG, mKey + " - " + info);

        int type = info.getPushType();
        long identity = info.getIdentity();
        int length = info.getPushLength();
        int digit = info.getCheckDigit();
        // The check is the sum of per-field digits; type and length use different second
        // arguments, so swapping them changes the result.
        int mCheckDigit = checkIntDigit(type, identity, length);

        // 当自定义 Socket 服务器返回的信息中包含 ZERO 字节时。
        boolean connection = (type == 0 && identity == 0 && length == 0 && digit == 0 && mCheckDigit == 0);
        if (connection) return false;

        // A mismatched check digit means the stream is out of step with the framing, so the body
        // is not read and the caller stops.
        if (digit != mCheckDigit) {
            // 校验失败。
            return false;
        }
        return handler(input, type, identity, length);
    }
    private int checkIntDigit(int type, long identity, int length) throws Exception {
        int typeCheck = ByteUtils.checkIntDigit(type, 1);
        int identityCheck = ByteUtils.checkLongDigit(identity);
        int lengthCheck = ByteUtils.checkIntDigit(length, 2);
        return typeCheck + identityCheck + lengthCheck;
    }

    /**
     * Each case must consume exactly the body the server sent for that type, or the next header is
     * read from the middle of a body.
     */
    private boolean handler(InputStream input, int type, long identity, int length) {
        boolean succeed;
        // Some types answer with a PushResponseInfo echoing type and identity, others only notify
        // the listener; changing which ones reply alters what the server sees acknowledged.
        switch (type) {
            case PushType.PUSH_TYPE_EXCEPTION:
                succeed = readExceptionDataFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_CONNECTION:
                succeed = readConnectionFromSocket(input, type, identity);
                break;
            case PushType.PUSH_TYPE_MSG:
                succeed = readMessageDataFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_TALK:
                succeed = readTalkDataFromSocket(input, type, identity, length);
                break;
            case 4:
                succeed = readOnlineDataFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_FORCE_OFFLINE:
                succeed = forceUserOffline(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_INTEREST_NOTIFY:
                succeed = readInterestNotifyFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_FILE_CHANGE:
                succeed = readFileChangeFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_FOLDER_CHANGE:
                succeed = readFolderChangeFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_ERASE_DEVICE:
                succeed = readEraseDeviceFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_CLIENT_UPDATE:
                succeed = readVersionUpdateFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_DELETE_USER:
                succeed = readDeleteUserFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_FILE_LOCK:
                succeed = readFileLockFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK:
                succeed = readFileUnLockFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK_REQUEST:
                succeed = readApplyFileUnLockFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK_REJECT:
                succeed = readRejectFileUnLockFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_APPLY:
                succeed = readApplyFileRightsFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_RESULT:
                succeed = readApplyRightsResultFromSocket(input, type, identity, length);
                // Types 18 and 19 carry no body; only the identity from the header is passed on.
                break;
            case PushType.PUSH_TYPE_LOGIN_SUCCESS:
                if (mListener != null) mListener.onPush(mKey, type, new SendInfoIdentity(identity));
                succeed = true;
                break;
            // Type 19 notifies the listener and then returns false, so the connection is closed
            // after it.
            case PushType.PUSH_TYPE_LOGIN_ERROR:
                if (mListener != null) mListener.onPush(mKey, type, new SendInfoIdentity(identity));
                succeed = false;
                break;
            case PushType.PUSH_TYPE_PROCESS_NODE_PLAYER:
                succeed = readProcessPlayerFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_PROCESS_LAUNCHER:
                succeed = readProcessLauncherFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_PROCESS_DEL:
                succeed = readProcessDelFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_MAIL_NEW:
                succeed = readEmailFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_TALK_MSG_READ:
                succeed = readTalkMsgReadFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_EXTENSION_MSG:
                succeed = readExtensionMessageFromSocket(input, type, identity ,length);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_APPLY_2:
                succeed = readApplyAuthorizationFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_RESULT_2:
                succeed = readApplyAuthorizationResultFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_DONE_2:
                succeed = readApplyAuthorizationDoneFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_DOC_NOTIFY:
                succeed = readDocNotifyFromSocket(input, type, identity, length);
                break;
            case PushType.PUSH_TYPE_FILE_BROKEN:
                succeed = readBrokenFromSocket(input, type, identity, length);
                break;
            // Types without a case are skipped by length so the stream stays framed.
            default:
                succeed = readUnKnowTypeDataFromSocket(input, type, identity, length);
                break;
        }
        return succeed;
    }

    /**
     * 判断 TCP 连接是否正常。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     */
    private boolean readConnectionFromSocket(InputStream input, int type, long identity) {
        try {
            if (mListener != null) mListener.onPushTime(mKey, System.currentTimeMillis());
            // When the client sends its own heartbeats, the server heartbeat is only timestamped
            // and not answered.
            if (client_heart_beat) return true;
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 服务器发生异常（未响应）信息返回。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readExceptionDataFromSocket(InputStream input, int type, long identity, int length) {
        try {
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 接收 Talk，Talk 消息回执。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readTalkMsgReadFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoMessageRead info = ByteUtils.fromBytes(input, SendInfoMessageRead.class);
            if (mListener != null) mListener.onPush(mKey, type, info);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 其它客户端消息扩展。
     *
     * @param input the stream to read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readExtensionMessageFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoExtensionMsgInfo info = ByteUtils.fromBytes(input, SendInfoExtensionMsgInfo.class);
            if (mListener != null) mListener.onPush(mKey, type, info);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 接收聊天消息（内容可能拆分为多个包发送）。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readMessageDataFromSocket(InputStream input, int type, long identity, int length) {
        // A message with packageSize N arrives as N bodies back to back; the contents are joined
        // in order, e.g. packageSize 3 reads two more bodies after the first.
        try {
            SendInfoMessage result = ByteUtils.fromBytes(input, SendInfoMessage.class);
            String content = result.getContent();

            int packageSize = result.getPackageSize();
            if (packageSize > 1) {
                // Only the first body's other fields are kept; later bodies contribute their
                // content alone.
                for (int i = 0; i < packageSize-1; i++) {
                    content += ByteUtils.fromBytes(input, SendInfoMessage.class).getContent();
                }
                result.setContent(content);
            }
            if (mListener != null) mListener.onPush(mKey, type, result);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 收到有新的 TALK 消息，包标识为收到的新 TALK 标识。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readTalkDataFromSocket(InputStream input, int type, long identity, int length) {
        try {
            if (mListener != null) mListener.onPush(mKey, type, new SendInfoIdentity(identity));
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 上下线信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readOnlineDataFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoUserOnline result = ByteUtils.fromBytes(input, SendInfoUserOnline.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 远程踢下线。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean forceUserOffline(InputStream input, int type, long identity, int length) {
        // No reply is written for a forced offline; returning true keeps reading.
        try {
            if (mListener != null) mListener.onPush(mKey, type, new SendInfoIdentity(identity));
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 文件夹有关注文件变化的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readInterestNotifyFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoInterestNotify info = ByteUtils.fromBytes(input, SendInfoInterestNotify.class);
            if (mListener != null) mListener.onPush(mKey, type, info);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 文件有变化的消息信息（创建、重命名、删除、修改、转移、自定义属性修改、回收站恢复）。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readFileChangeFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoFileChange result = ByteUtils.fromBytes(input, SendInfoFileChange.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 文件夹下的文件或者文件夹变更信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readFolderChangeFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoFolderChange result = ByteUtils.fromBytes(input, SendInfoFolderChange.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 服务器通知删除设备的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readEraseDeviceFromSocket(InputStream input, int type, long identity, int length) {
        try {
            if (mListener != null) mListener.onPush(mKey, type, new SendInfoIdentity(identity));
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 服务器有新版本时更新通知的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readVersionUpdateFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoClientUpdate result = ByteUtils.fromBytes(input, SendInfoClientUpdate.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 该消息被服务器发送到在线设备上，以表示当前登录用户的账户已被删除。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readDeleteUserFromSocket(InputStream input, int type, long identity, int length) {
        try {
            if (mListener != null) mListener.onPush(mKey, type, new SendInfoIdentity(identity));
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 文件锁定消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readFileLockFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoFileLock info = ByteUtils.fromBytes(input, SendInfoFileLock.class);
            if (mListener != null) mListener.onPush(mKey, type, info);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 解锁文件夹成功通知的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readFileUnLockFromSocket(InputStream input, int type, long identity, int length) {
        try {
            if (mListener != null) mListener.onPush(mKey, type, new SendInfoIdentity(identity));
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 接收到解锁文件夹申请通知的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readApplyFileUnLockFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoFileUnLockRequest result = ByteUtils.fromBytes(input, SendInfoFileUnLockRequest.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 服务器拒绝解锁文件夹申请通知的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readRejectFileUnLockFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoFileUnLockRequest result = ByteUtils.fromBytes(input, SendInfoFileUnLockRequest.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 文件损坏的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readBrokenFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoFileBroken result = ByteUtils.fromBytes(input, SendInfoFileBroken.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return writeResponse(type, identity);
        } catch (Exception exception) {
           exception.printStackTrace();
            return false;
        }
    }

    /**
     * 申请权限的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readApplyFileRightsFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoAuthorizationApply result = ByteUtils.fromBytes(input, SendInfoAuthorizationApply.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 申请权限已处理的结果通知的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readApplyRightsResultFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoAuthorizationResult result = ByteUtils.fromBytes(input, SendInfoAuthorizationResult.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 审批服务的处理进度通知的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readProcessPlayerFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoProcessPlayer result = ByteUtils.fromBytes(input, SendInfoProcessPlayer.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 审批服务的流程启动的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readProcessLauncherFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoProcessLauncher result = ByteUtils.fromBytes(input, SendInfoProcessLauncher.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 审批服务的流程终止通知的消息信息。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readProcessDelFromSocket(InputStream input, int type, long identity, int length) {
        try {
            if (mListener != null) mListener.onPush(mKey, type, new SendInfoIdentity(identity));
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 邮件接收通知。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readEmailFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoMail result = ByteUtils.fromBytes(input, SendInfoMail.class);
            if (mListener != null) mListener.onPush(mKey, type, result);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 收到有新授权申请。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readApplyAuthorizationFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoAuthorizationApply2 info = ByteUtils.fromBytes(input, SendInfoAuthorizationApply2.class);
            if (mListener != null) mListener.onPush(mKey, type, info);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 新授权已处理的结果通知（包标识字节以接收到的标识为准，直接以此标识来回应通知）。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readApplyAuthorizationResultFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoAuthorizationResult2 info = ByteUtils.fromBytes(input, SendInfoAuthorizationResult2.class);
            if (mListener != null) mListener.onPush(mKey, type, info);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 有新授权申请处理完成。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readApplyAuthorizationDoneFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoAuthorizationDone2 info = ByteUtils.fromBytes(input, SendInfoAuthorizationDone2.class);
            if (mListener != null) mListener.onPush(mKey, type, info);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 新通知推送（包标识字节以接收到的标识为准，直接以此标识来回应通知）。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readDocNotifyFromSocket(InputStream input, int type, long identity, int length) {
        try {
            SendInfoDocNotify2 info = ByteUtils.fromBytes(input, SendInfoDocNotify2.class);
            if (mListener != null) mListener.onPush(mKey, type, info);
            return writeResponse(type, identity);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * 未知类型的数据，以包头中的数据长度为准跳过。
     *
     * @param input the stream read the bytes.
     * @param type the push type.
     * @param identity the push identity.
     * @param length the push length.
     */
    private boolean readUnKnowTypeDataFromSocket(InputStream input, int type, long identity, int length) {
        try {
            // A negative length can only come from a corrupt header, so the connection is dropped
            // rather than looping.
            if (length < 0) return false;
            // The buffer is capped at 8192 bytes, e.g. a length of 20000 is drained in three reads
            // of 8192, 8192 and 3616 at most.
            byte[] buffer = new byte[Math.min(length, 8192)];
            int remaining = length;
            while (remaining > 0) {
                int read = input.read(buffer, 0, Math.min(remaining, buffer.length));
                // End of stream before the declared length is consumed means the frame is
                // incomplete.
                if (read == -1) return false;
                remaining -= read;
            }
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Any failure to serialize or send is reported as false, which ends the receive loop.
     */
    private boolean writeResponse(int type, long identity) {
        try {
            byte[] buffer = ByteUtils.toBytes(new PushResponseInfo(type, identity));
            return mResponse.onResponse(buffer);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
