/*
 * Parcelable model of one chat message: sender, content, send time as both formatted text and
 * milliseconds, font, style and color, and a state. It is built empty and filled by setters, read
 * from a Parcel, or made from a pushed SendInfoMessage plus a server code. The Parcel constructor
 * and writeToParcel must agree field by field.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.push.SendInfoMessage;
import com.bradarel.utils.TimeUtils;

import java.util.Date;

// serialize
public class TalkMessageBizInfo implements Parcelable {
    private String serverCode;
    private long   msgId;
    private long   talkId;                 // 会话ID
    private int    userId;                 // 参与人ID
    private String content;                // 发送内容
    private String sentTime;               // 发送时间（格式化文本）
    private long   sentTimeLong;           // 发送时间（毫秒）
    private String userName;               // 参与人姓名
    private int    msgType;                // 消息类型
    private String font;                   // 字体
    private int    style;                  // 样式
    private String color;                  // 颜色
    private int    msgState;               // 消息状态

    public TalkMessageBizInfo() {
    }

    /**
     * 序列化
     */
    protected TalkMessageBizInfo(Parcel in) {
        // The order differs from the field declarations (font, color, then style) but matches
        // writeToParcel, which is what the Parcel needs; keep both in step when adding fields.
        serverCode = in.readString();
        msgId = in.readLong();
        talkId = in.readLong();
        userId = in.readInt();
        content = in.readString();
        sentTime = in.readString();
        sentTimeLong = in.readLong();
        userName = in.readString();
        msgType = in.readInt();
        font = in.readString();
        color = in.readString();
        style = in.readInt();
        msgState = in.readInt();
    }

    /**
     * 序列化
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serverCode);
        dest.writeLong(msgId);
        dest.writeLong(talkId);
        dest.writeInt(userId);
        dest.writeString(content);
        dest.writeString(sentTime);
        dest.writeLong(sentTimeLong);
        dest.writeString(userName);
        dest.writeInt(msgType);
        dest.writeString(font);
        dest.writeString(color);
        dest.writeInt(style);
        dest.writeInt(msgState);
    }

    /**
     * 序列化
     */
    @Override
    public int describeContents() {
        // 0: the contents hold no file descriptors.
        return 0;
    }

    /**
     * 序列化
     */
    public static final Creator<TalkMessageBizInfo> CREATOR = new Creator<TalkMessageBizInfo>() {
        @Override
        public TalkMessageBizInfo createFromParcel(Parcel in) {
            return new TalkMessageBizInfo(in);
        }

        @Override
        public TalkMessageBizInfo[] newArray(int size) {
            return new TalkMessageBizInfo[size];
        }
    };

    /******************************************************************
     * 属性 set/get                                                   *
     ******************************************************************/

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getTalkId() {
        return talkId;
    }

    public void setTalkId(long talkId) {
        this.talkId = talkId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSentTime() {
        return sentTime;
    }

    public void setSentTime(String sentTime) {
        this.sentTime = sentTime;
    }

    public long getSentTimeLong() {
        return sentTimeLong;
    }

    public void setSentTimeLong(long sentTimeLong) {
        this.sentTimeLong = sentTimeLong;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getMsgState() {
        return msgState;
    }

    public void setMsgState(int msgState) {
        this.msgState = msgState;
    }

    public TalkMessageBizInfo(String serverCode, SendInfoMessage info) {
        setServerCode(serverCode);
        // info is used at once, so a null message throws NullPointerException.
        setMsgId(info.getMsgId());
        setTalkId(info.getTalkId());
        setUserId(info.getUserId());
        setContent(info.getContent());
        // The push's send time, taken as milliseconds since the epoch, is kept raw in sentTimeLong
        // and formatted by TimeUtils into sentTime, so both describe the same instant.
        setSentTime(TimeUtils.formatYearDayTimeSecond(new Date(info.getSentTime())));
        setSentTimeLong(info.getSentTime());
        setUserName(info.getUserName());
        setMsgType(info.getMsgType());
        // Font and color become empty strings rather than null, and style becomes 0, whatever the
        // push message holds.
        setFont("");
        setColor("");
        setStyle(0);
        // Every message built from a push starts with msgState 2, regardless of the push content.
        setMsgState(2);
    }
}
