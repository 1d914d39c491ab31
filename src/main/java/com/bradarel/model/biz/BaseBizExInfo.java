package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.model.folder.FileInfo;
import com.bradarel.utils.TimeUtils;

/**
 * A file or folder item of the middle generation's lists. It is BaseEmailBizInfo (whose fields
 * are the item's) under the getter names these callers use, plus the list index, the customized
 * flag and the interest flag.
 */
public class BaseBizExInfo extends BaseEmailBizInfo {
    private int index;
    private int customized;
    private boolean isInterest;

    public BaseBizExInfo() {
    }

    /** A copy of the item's fields (a log entry's file, as the file lists take it). */
    public BaseBizExInfo(BaseBizExInfo info) {
        this(parcel(info));
    }

    private static Parcel parcel(BaseBizExInfo info) {
        Parcel parcel = Parcel.obtain();
        info.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel;
    }

    protected BaseBizExInfo(Parcel in) {
        super(in);
        index = in.readInt();
        customized = in.readInt();
        isInterest = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(index);
        dest.writeInt(customized);
        dest.writeByte((byte) (isInterest ? 1 : 0));
    }

    public static final Parcelable.Creator<BaseBizExInfo> CREATOR = new Parcelable.Creator<BaseBizExInfo>() {
        @Override
        public BaseBizExInfo createFromParcel(Parcel in) {
            return new BaseBizExInfo(in);
        }

        @Override
        public BaseBizExInfo[] newArray(int size) {
            return new BaseBizExInfo[size];
        }
    };

    public String getFName() {
        return getfName();
    }

    public void setFName(String fName) {
        setfName(fName);
    }

    public int getFType() {
        return getfType();
    }

    public void setFType(int fType) {
        setfType(fType);
    }

    public boolean getIsShareSetting() {
        return isShareSetting();
    }

    public void setIsShareSetting(boolean shareSetting) {
        setShareSetting(shareSetting);
    }

    public boolean getIsConflict() {
        return isConflict();
    }

    public void setIsConflict(boolean conflict) {
        setConflict(conflict);
    }

    public boolean getIsFavorite() {
        return isFavorite();
    }

    public void setIsFavorite(boolean favorite) {
        setFavorite(favorite);
    }

    public boolean getIsInterest() {
        return isInterest;
    }

    public void setIsInterest(boolean interest) {
        isInterest = interest;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getCustomized() {
        return customized;
    }

    public void setCustomized(int customized) {
        this.customized = customized;
    }

    /**
     * The item as the newest lists hold it. The customized flag is their row type: 1 a pending
     * upload, 2 to 4 the QQ, WeChat and DingTalk folders.
     */
    public FileInfo toFileInfo() {
        FileInfo info = new FileInfo();
        info.fId = getFid();
        info.fType = getfType();
        info.fName = getfName();
        info.extName = getExtName();
        info.fileSize = getFileSize();
        info.version = getVersion();
        info.lastOperatorDate = TimeUtils.parseTime(getLastOperateTime());
        info.lastOperatorId = getLastOperatorId();
        info.lastOperatorName = getLastOperatorName();
        info.rights = getRights();
        info.ownerId = getOwnerId();
        info.serveCode = getServerCode();
        info.serverId = getServerId();
        info.parentFolderId = getParentFolderId();
        info.processId = getProcessId();
        info.path = getPath();
        info.pathString = getPathString();
        info.emailId = getEmailId();
        info.androidListViewItemType = customized;
        return info;
    }
}
