/*
 * Carries one extended push message, holding a type, an id and three texts (title, description and
 * content), as a Parcelable. Each text follows an int that the @Bytes annotation names as its
 * length, giving positions 1 to 8. The Parcel constructor, called from CREATOR, reads the fields
 * in exactly the order writeToParcel writes them, and this order is the only thing that ties each
 * value to its field.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 推送扩展信息
 */
public class SendInfoExtensionMsg implements Parcelable {
    /**
     * 扩展信息类型
     */
    @Bytes(position = 1, size = 4) private int msgType;
    /**
     * 消息ID
     */
    @Bytes(position = 2, size = 8) private long msgId;
    /**
     * (n1)标题长度
     */
    @Bytes(position = 3, size = 4) private int msgTitleLength;
    /**
     * 标题, 长度：n1
     */
    @Bytes(position = 4, length = "msgTitleLength") private String msgTitle;
    /**
     * (n2)描述信息长度
     */
    @Bytes(position = 5, size = 4) private int msgDescLength;
    /**
     * 描述信息, 长度：n2
     */
    @Bytes(position = 6, length = "msgDescLength") private String msgDesc;
    /**
     * (n3)扩展信息长度
     */
    @Bytes(position = 7, size = 4) private int msgContentLength;
    /**
     * 扩展信息, 长度：n3
     */
    @Bytes(position = 8, length = "msgContentLength") private String msgContent;

    /**
     * All fields start at 0 or null; the setters fill them one by one.
     */
    public SendInfoExtensionMsg() {
    }

    /**
     * 从流中还原Parcel对象
     * @param parcel Parcel对象
     */
    protected SendInfoExtensionMsg(Parcel parcel) {
        // msgType is an int and comes before the long msgId. Reading the long first would mix the
        // bytes of both values.
        this.msgType = parcel.readInt();
        this.msgId = parcel.readLong();
        // Each length is read just before its text, in the same order writeToParcel uses: title,
        // then description, then content.
        this.msgTitleLength = parcel.readInt();
        this.msgTitle = parcel.readString();
        this.msgDescLength = parcel.readInt();
        this.msgDesc = parcel.readString();
        this.msgContentLength = parcel.readInt();
        this.msgContent = parcel.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the flattened form holds no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.msgType);
        dest.writeLong(this.msgId);
        dest.writeInt(this.msgTitleLength);
        // Null titles are allowed here; readString gives null back on the receiving side.
        dest.writeString(this.msgTitle);
        dest.writeInt(this.msgDescLength);
        dest.writeString(this.msgDesc);
        dest.writeInt(this.msgContentLength);
        dest.writeString(this.msgContent);
    }

    public static final Parcelable.Creator<SendInfoExtensionMsg> CREATOR = new Parcelable.Creator<SendInfoExtensionMsg>() {
        @Override
        public SendInfoExtensionMsg createFromParcel(Parcel source) {
            // Goes through the Parcel constructor so that the read order is kept in one place.
            return new SendInfoExtensionMsg(source);
        }

        @Override
        public SendInfoExtensionMsg[] newArray(int size) {
            // Slots start as null.
            return new SendInfoExtensionMsg[size];
        }
    };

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
        // msgTitleLength is not changed here; the title and its length are set separately.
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
        // msgDescLength is not changed here; the description and its length are set separately.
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
        // msgContentLength is not changed here; the content and its length are set separately.
        this.msgContent = msgContent;
    }
}
