/*
 * Carries one read receipt for a talk as an Android Parcelable: the reader's id and name, with the
 * name after an int named as its length, and the read time. The @Bytes annotations number the five
 * fields in declaration order. writeToParcel writes long, int, int, string, long, and
 * createFromParcel reads that sequence back through the setters.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

public class SendInfoMessageRead implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long talkId;          //会话ID
    @Bytes(position = 2, size = 4)
    private int userId;             //用户ID
    /**
     * userNameLength and userName are set separately, and neither setter updates the other.
     */
    @Bytes(position = 3, size = 4)
    private int userNameLength;     //用户名称长度
    @Bytes(position = 4)
    private String userName;        //用户名称
    @Bytes(position = 5, size = 8)
    private long readTime;          //读取时间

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

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    @Override
    public String toString() {
        // Gives, for example, talkId:4  userId:9  userNameLength:3  userName:abc  readTime:0.
        StringBuilder sb = new StringBuilder();
        sb.append("talkId:" + talkId + "  ");
        sb.append("userId:" + userId + "  ");
        sb.append("userNameLength:" + userNameLength + "  ");
        sb.append("userName:" + userName + "  ");
        sb.append("readTime:" + readTime);
        return String.valueOf(sb);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(talkId);
        dest.writeInt(userId);
        dest.writeInt(userNameLength);
        // A null userName comes back as null, since writeString takes null and readString returns
        // it.
        dest.writeString(userName);
        dest.writeLong(readTime);
    }
    /**
     * Creator resolves without the Parcelable. prefix because the class implements Parcelable and
     * so inherits its nested types. Android finds this field by the name CREATOR.
     */
    public static final Creator<SendInfoMessageRead> CREATOR = new Creator<SendInfoMessageRead>() {
        @Override
        public SendInfoMessageRead createFromParcel(Parcel in) {
            SendInfoMessageRead sendInfoMessageRead = new SendInfoMessageRead();
            sendInfoMessageRead.setTalkId(in.readLong());
            sendInfoMessageRead.setUserId(in.readInt());
            sendInfoMessageRead.setUserNameLength(in.readInt());
            sendInfoMessageRead.setUserName(in.readString());
            sendInfoMessageRead.setReadTime(in.readLong());
            return sendInfoMessageRead;
        }
        @Override
        public SendInfoMessageRead[] newArray(int size) {
            return new SendInfoMessageRead[size];
        }
    };
}
