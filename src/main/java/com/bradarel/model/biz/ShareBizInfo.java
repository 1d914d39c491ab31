package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One share right of a file or folder: the target (a user, targetType 2 or 3, or a group,
 * targetType 4), its id and name, and the right granted. Read from the share list replies
 * (WebServiceManager.getFileShareList / getFolderShareList), kept by db.ShareBizDao and passed
 * between ShareSettingActivity and UserBrowserActivity as a parcelable list.
 */
public class ShareBizInfo implements Parcelable {
    private int targetType;
    private long targetId;
    private String targetName;
    private int shareRight;

    public ShareBizInfo() {
    }

    protected ShareBizInfo(Parcel in) {
        targetType = in.readInt();
        targetId = in.readLong();
        targetName = in.readString();
        shareRight = in.readInt();
    }

    public static final Creator<ShareBizInfo> CREATOR = new Creator<ShareBizInfo>() {
        @Override
        public ShareBizInfo createFromParcel(Parcel in) {
            return new ShareBizInfo(in);
        }

        @Override
        public ShareBizInfo[] newArray(int size) {
            return new ShareBizInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(targetType);
        dest.writeLong(targetId);
        dest.writeString(targetName);
        dest.writeInt(shareRight);
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public int getShareRight() {
        return shareRight;
    }

    public void setShareRight(int shareRight) {
        this.shareRight = shareRight;
    }
}
