/*
 * Holds an extension business message made of a type code, a message ID and three text parts
 * (title, description and content), each stored next to an explicit length field. writeToParcel
 * flattens the eight fields in declaration order. The protected Parcel constructor, reached
 * through CREATOR, reads them back in that same order. The @Bytes numbering mirrors that order,
 * and the three strings carry no size because their length is variable.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/**
 * 扩展业务消息。
 */
public class SendInfoExtensionMsgInfo implements Parcelable {
    /**
     * 消息类型。
     */
    @Bytes(position = 1, size = 4)
    private int msgType;
    /**
     * 消息ID。
     */
    @Bytes(position = 2, size = 8)
    private long msgId;
    /**
     * 消息标题长度。
     */
    @Bytes(position = 3, size = 4)
    private int msgTitleLength;
    /**
     * 消息标题。
     */
    @Bytes(position = 4)
    private String msgTitle;
    /**
     * 消息描述信息长度。
     */
    @Bytes(position = 5, size = 4)
    private int msgDescLength;
    /**
     * 消息描述信息。
     */
    @Bytes(position = 6)
    private String msgDesc;
    /**
     * 消息内容信息长度。
     */
    @Bytes(position = 7, size = 4)
    private int msgContentLength;
    /**
     * 消息内容信息。
     */
    @Bytes(position = 8)
    private String msgContent;

    public SendInfoExtensionMsgInfo() {
    }

    /**
     * The pattern is an int, a long, then three (int, String) pairs. The reads must keep this
     * rhythm so that each length lands in its own field and each string lands in the field meant
     * for it.
     */
    protected SendInfoExtensionMsgInfo(Parcel in) {
        this.msgType = in.readInt();
        this.msgId = in.readLong();
        this.msgTitleLength = in.readInt();
        this.msgTitle = in.readString();
        this.msgDescLength = in.readInt();
        this.msgDesc = in.readString();
        this.msgContentLength = in.readInt();
        this.msgContent = in.readString();
    }

    /**
     * Android uses this static CREATOR to turn a parcel back into this type and to size typed
     * arrays.
     */
    public static final Creator<SendInfoExtensionMsgInfo> CREATOR = new Creator<SendInfoExtensionMsgInfo>() {
        @Override
        public SendInfoExtensionMsgInfo createFromParcel(Parcel parcel) {
            return new SendInfoExtensionMsgInfo(parcel);
        }

        @Override
        public SendInfoExtensionMsgInfo[] newArray(int i) {
            return new SendInfoExtensionMsgInfo[i];
        }
    };

    /**
     * Zero means no file descriptors are included.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.msgType);
        parcel.writeLong(this.msgId);
        parcel.writeInt(this.msgTitleLength);
        parcel.writeString(this.msgTitle);
        parcel.writeInt(this.msgDescLength);
        parcel.writeString(this.msgDesc);
        parcel.writeInt(this.msgContentLength);
        parcel.writeString(this.msgContent);
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getMsgTitleLength() {
        return msgTitleLength;
    }

    public void setMsgTitleLength(int msgTitleLength) {
        this.msgTitleLength = msgTitleLength;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public int getMsgDescLength() {
        return msgDescLength;
    }

    public void setMsgDescLength(int msgDescLength) {
        this.msgDescLength = msgDescLength;
    }

    public String getMsgDesc() {
        return msgDesc;
    }

    public void setMsgDesc(String msgDesc) {
        this.msgDesc = msgDesc;
    }

    public int getMsgContentLength() {
        return msgContentLength;
    }

    public void setMsgContentLength(int msgContentLength) {
        this.msgContentLength = msgContentLength;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }
}
