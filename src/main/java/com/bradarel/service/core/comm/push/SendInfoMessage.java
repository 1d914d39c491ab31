/*
 * Carries one chat message record as an Android Parcelable: the talk it belongs to, its sender and
 * time, counters that place it within a batch, and three strings (talk name, content and user
 * name), each after an int length field. The @Bytes annotations number the fifteen fields 1 to 15
 * in declaration order and give sizes only to numeric fields. writeToParcel and
 * CREATOR.createFromParcel must walk the fields in the same order: long, int, long, int, int,
 * long, int, int, int, int, string, int, string, int, string. Reordering one side alone shifts
 * every value read after it.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

public class SendInfoMessage implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long msgId;             //消息ID
    @Bytes(position = 2, size = 4)
    private int msgType;            //消息类型
    @Bytes(position = 3, size = 8)
    private long talkId;            //会话ID
    @Bytes(position = 4, size = 4)
    private int talkOwnerId;        //会话所有人ID
    @Bytes(position = 5, size = 4)
    private int userId;             //发消息的用户ID
    @Bytes(position = 6, size = 8)
    private long sentTime;          //发送日期
    @Bytes(position = 7, size = 4)
    private int msgNum;             //消息总数量
    /**
     * packageIndex and packageSize are annotated with size 1 yet held as int. The Parcel path
     * writes them with writeInt, so in a parcel each takes a full int.
     */
    @Bytes(position = 8, size = 1)
    private int packageIndex;       //该消息在批次中的索引
    @Bytes(position = 9, size = 1)
    private int packageSize;        //批次内的消息数量
    @Bytes(position = 10, size = 4)
    private int talkNameLength;     //会话名称长度
    @Bytes(position = 11)
    private String talkName;        //会话名称
    /**
     * Each length field is independent of its string, and neither setter touches the other.
     * setContent, for instance, leaves contentLength as it was.
     */
    @Bytes(position = 12, size = 4)
    private int contentLength;      //消息体长度
    @Bytes(position = 13)
    private String content;         //消息内容
    @Bytes(position = 14, size = 4)
    private int userNameLength;     //用户名称长度
    /**
     * userName, the last field, has a position but no size, as every string field here does.
     */
    @Bytes(position = 15)
    private String userName;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public long getTalkId() {
        return talkId;
    }

    public void setTalkId(long talkId) {
        this.talkId = talkId;
    }

    public int getTalkOwnerId() {
        return talkOwnerId;
    }

    public void setTalkOwnerId(int talkOwnerId) {
        this.talkOwnerId = talkOwnerId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public int getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    public int getPackageIndex() {
        return packageIndex;
    }

    public void setPackageIndex(int packageIndex) {
        this.packageIndex = packageIndex;
    }

    public int getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(int packageSize) {
        this.packageSize = packageSize;
    }

    public int getTalkNameLength() {
        return talkNameLength;
    }

    public void setTalkNameLength(int talkNameLength) {
        this.talkNameLength = talkNameLength;
    }

    public String getTalkName() {
        return talkName;
    }

    public void setTalkName(String talkName) {
        this.talkName = talkName;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getUserNameLength() {
        return userNameLength;
    }

    public void setUserNameLength(int userNameLength) {
        this.userNameLength = userNameLength;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Prints all fifteen fields in order, two spaces apart. The full content text is included,
        // so a long message gives a long string, and null strings print as null.
        StringBuilder sb = new StringBuilder();
        sb.append("msgId:" + msgId + "  ");
        sb.append("msgType:" + msgType + "  ");
        sb.append("talkId:" + talkId + "  ");
        sb.append("talkOwnerId:" + talkOwnerId + "  ");
        sb.append("userId:" + userId + "  ");
        sb.append("sentTime:" + sentTime + "  ");
        sb.append("msgNum:" + msgNum + "  ");
        sb.append("packageIndex:" + packageIndex + "  ");
        sb.append("packageSize:" + packageSize + "  ");
        sb.append("talkNameLength:" + talkNameLength + "  ");
        sb.append("talkName:" + talkName + "  ");
        sb.append("contentLength:" + contentLength + "  ");
        sb.append("content:" + content + "  ");
        sb.append("userNameLength:" + userNameLength + "  ");
        sb.append("userName:" + userName);
        return String.valueOf(sb);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(msgId);
        dest.writeInt(msgType);
        dest.writeLong(talkId);
        dest.writeInt(talkOwnerId);
        dest.writeInt(userId);
        dest.writeLong(sentTime);
        dest.writeInt(msgNum);
        // Written as ints even though the annotation size is 1, matching the readInt calls in
        // createFromParcel.
        dest.writeInt(packageIndex);
        dest.writeInt(packageSize);
        dest.writeInt(talkNameLength);
        // writeString accepts null and readString returns null, so an unset talkName, content or
        // userName comes back as null.
        dest.writeString(talkName);
        dest.writeInt(contentLength);
        dest.writeString(content);
        dest.writeInt(userNameLength);
        dest.writeString(userName);
    }
    /**
     * Android finds this public static field by the name CREATOR to rebuild messages from a
     * Parcel.
     */
    public static final Parcelable.Creator<SendInfoMessage> CREATOR = new Parcelable.Creator<SendInfoMessage>() {
        @Override
        public SendInfoMessage createFromParcel(Parcel in) {
            // Uses the implicit no-arg constructor. Each value is read in write order and stored
            // through its setter, and the setters do no checking.
            SendInfoMessage sendInfoMessage = new SendInfoMessage();
            sendInfoMessage.setMsgId(in.readLong());
            sendInfoMessage.setMsgType(in.readInt());
            sendInfoMessage.setTalkId(in.readLong());
            sendInfoMessage.setTalkOwnerId(in.readInt());
            sendInfoMessage.setUserId(in.readInt());
            sendInfoMessage.setSentTime(in.readLong());
            sendInfoMessage.setMsgNum(in.readInt());
            sendInfoMessage.setPackageIndex(in.readInt());
            sendInfoMessage.setPackageSize(in.readInt());
            sendInfoMessage.setTalkNameLength(in.readInt());
            sendInfoMessage.setTalkName(in.readString());
            sendInfoMessage.setContentLength(in.readInt());
            sendInfoMessage.setContent(in.readString());
            sendInfoMessage.setUserNameLength(in.readInt());
            sendInfoMessage.setUserName(in.readString());
            return sendInfoMessage;
        }
        @Override
        public SendInfoMessage[] newArray(int size) {
            // Returns an array of nulls of the given size for Parcel to fill.
            return new SendInfoMessage[size];
        }
    };
}
