package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user group taking part in a talk (TalkBizInfo's group list).
 */
public class TalkBizGroupInfo implements Parcelable {
    private String code;
    private long talkId;
    private int groupId;
    private String groupName;
    private long parentServerId;

    public TalkBizGroupInfo() {
    }

    protected TalkBizGroupInfo(Parcel in) {
        code = in.readString();
        talkId = in.readLong();
        groupId = in.readInt();
        groupName = in.readString();
        parentServerId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeLong(talkId);
        dest.writeInt(groupId);
        dest.writeString(groupName);
        dest.writeLong(parentServerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TalkBizGroupInfo> CREATOR = new Creator<TalkBizGroupInfo>() {
        @Override
        public TalkBizGroupInfo createFromParcel(Parcel in) {
            return new TalkBizGroupInfo(in);
        }

        @Override
        public TalkBizGroupInfo[] newArray(int size) {
            return new TalkBizGroupInfo[size];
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

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public long getParentServerId() {
        return parentServerId;
    }

    public void setParentServerId(long parentServerId) {
        this.parentServerId = parentServerId;
    }
}
