package com.bradarel.model.biz.notify;

import android.os.Parcel;

/**
 * A read-reminder addressed to me: the launched item plus my handling of it.
 */
public class DocNotifyListItemInfo extends DocNotifyLaunchListItemInfo {
    private int handleState; // 处理状态
    private long handleTime; // 处理时间
    private String userName; // 发起人

    public DocNotifyListItemInfo() {}

    protected DocNotifyListItemInfo(Parcel in) {
        super(in);
        handleState = in.readInt();
        handleTime = in.readLong();
        userName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(handleState);
        dest.writeLong(handleTime);
        dest.writeString(userName);
    }

    public static final Creator<DocNotifyListItemInfo> CREATOR = new Creator<DocNotifyListItemInfo>() {
        @Override
        public DocNotifyListItemInfo createFromParcel(Parcel in) {
            return new DocNotifyListItemInfo(in);
        }

        @Override
        public DocNotifyListItemInfo[] newArray(int size) {
            return new DocNotifyListItemInfo[size];
        }
    };

    public int getHandleState() {
        return handleState;
    }

    public void setHandleState(int handleState) {
        this.handleState = handleState;
    }

    public long getHandleTime() {
        return handleTime;
    }

    public String getUserName() {
        return userName;
    }
}
