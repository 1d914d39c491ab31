/*
 * Parcelable record that a participant read a talk's messages: talk id, user id and name, and read
 * time. It is filled from a pushed SendInfoMessageRead, by setters, or from a Parcel; the Parcel
 * constructor and writeToParcel use the same order for the four fields.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.push.SendInfoMessageRead;

// serialize
public class TalkMessageBizReadInfo implements Parcelable {
    private long   talkId;                 // 会话ID
    private int    userId;                 // 参与人ID
    private String userName;               // 参与人姓名
    private long   readTime;               // 已读时间

    public TalkMessageBizReadInfo() {
    }

    /**
     * Copies the four values straight across; a null message throws NullPointerException on the
     * first getter.
     */
    public TalkMessageBizReadInfo(SendInfoMessageRead message) {
        setTalkId(message.getTalkId());
        setUserId(message.getUserId());
        setUserName(message.getUserName());
        setReadTime(message.getReadTime());
    }

    /**
     * 序列化
     */
    protected TalkMessageBizReadInfo(Parcel in) {
        // Reads long, int, String, long in the order writeToParcel writes them; changing one side
        // without the other misreads every later field.
        talkId = in.readLong();
        userId = in.readInt();
        userName = in.readString();
        readTime = in.readLong();
    }

    /**
     * 序列化
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(talkId);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeLong(readTime);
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
    public static final Creator<TalkMessageBizReadInfo> CREATOR = new Creator<TalkMessageBizReadInfo>() {
        @Override
        public TalkMessageBizReadInfo createFromParcel(Parcel in) {
            return new TalkMessageBizReadInfo(in);
        }

        @Override
        public TalkMessageBizReadInfo[] newArray(int size) {
            return new TalkMessageBizReadInfo[size];
        }
    };

    /******************************************************************
     * 属性 set/get                                                   *
     ******************************************************************/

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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }
}
