package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A server taking part in a talk (TalkBizInfo's server list); code and talkId name the talk,
 * parentServerId the server the talk lives on.
 */
public class TalkBizServerInfo implements Parcelable {
    private String code;
    private long talkId;
    private long serverId;
    private String serverName;
    private long parentServerId;

    public TalkBizServerInfo() {
    }

    protected TalkBizServerInfo(Parcel in) {
        code = in.readString();
        talkId = in.readLong();
        serverId = in.readLong();
        serverName = in.readString();
        parentServerId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeLong(talkId);
        dest.writeLong(serverId);
        dest.writeString(serverName);
        dest.writeLong(parentServerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TalkBizServerInfo> CREATOR = new Creator<TalkBizServerInfo>() {
        @Override
        public TalkBizServerInfo createFromParcel(Parcel in) {
            return new TalkBizServerInfo(in);
        }

        @Override
        public TalkBizServerInfo[] newArray(int size) {
            return new TalkBizServerInfo[size];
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

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public long getParentServerId() {
        return parentServerId;
    }

    public void setParentServerId(long parentServerId) {
        this.parentServerId = parentServerId;
    }
}
