package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user taking part in a talk (TalkBizInfo's participant list); sex 0 male, 1 female.
 */
public class TalkBizParticipantInfo implements Parcelable {
    private String code;
    private long talkId;
    private int userId;
    private String userName;
    private int sex;
    private int accountType;
    private long parentServerId;

    public TalkBizParticipantInfo() {
    }

    protected TalkBizParticipantInfo(Parcel in) {
        code = in.readString();
        talkId = in.readLong();
        userId = in.readInt();
        userName = in.readString();
        sex = in.readInt();
        accountType = in.readInt();
        parentServerId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeLong(talkId);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeInt(sex);
        dest.writeInt(accountType);
        dest.writeLong(parentServerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TalkBizParticipantInfo> CREATOR = new Creator<TalkBizParticipantInfo>() {
        @Override
        public TalkBizParticipantInfo createFromParcel(Parcel in) {
            return new TalkBizParticipantInfo(in);
        }

        @Override
        public TalkBizParticipantInfo[] newArray(int size) {
            return new TalkBizParticipantInfo[size];
        }
    };

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public long getParentServerId() {
        return parentServerId;
    }

    public void setParentServerId(long parentServerId) {
        this.parentServerId = parentServerId;
    }
}
