/*
 * Holds one document management entry in private fields and moves it between Android components as
 * a Parcelable. writeToParcel writes twenty-one fields in a fixed order, and the protected Parcel
 * constructor, reached through CREATOR, reads them back in the same order, with booleans as single
 * bytes.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文档管理-业务实体对象
 */
public class DocInfo implements Parcelable {

    /**
     * 文件Id
     */
    private long fid;


    private int fType;


    private int ownerId;


    private String fName;

    /**
     * 扩展名
     */
    private String extName;

    /**
     * 版本(当前版本/最新版本)
     */
    private String version;

    /**
     * 文件尺寸
     */
    private long fileSize;
    /**
     * 最后操作者Id
     */
    private int lastOperatorId;

    /**
     * 最后操作者
     */
    private String lastOperatorName;

    /**
     * 最后操作时间
     */
    private String lastOperateTime;

    /**
     * 编辑者Id
     */
    private int editorId;

    /**
     * 编辑者
     */
    private String editorName;

    /**
     * The parcel goes straight from editorName to editTime, so this layout and BaseEmailBizInfo's
     * split from here, and a parcel written by one cannot be read as the other.
     */
    private String editTime;

    private int rights;

    private boolean isConflict;

    private boolean isFavorite;

    private int interestType;

    private boolean isShareSetting;

    private boolean isDeleted;

    private long serverId;

    private String serverCode;


    /**
     * Within this class the Parcel constructor is the only code that assigns the private fields;
     * this constructor leaves them at null, 0 and false.
     */
    public DocInfo() {
    }

    /**
     * Protected so a subclass can read its own fields after super(in); each read mirrors
     * writeToParcel in order and width.
     */
    protected DocInfo(Parcel in) {
        fid = in.readLong();
        fType = in.readInt();
        ownerId = in.readInt();
        fName = in.readString();
        extName = in.readString();
        version = in.readString();
        fileSize = in.readLong();
        lastOperatorId = in.readInt();
        lastOperatorName = in.readString();
        lastOperateTime = in.readString();
        editorId = in.readInt();
        editorName = in.readString();
        editTime = in.readString();
        rights = in.readInt();
        // A byte of 0 reads as false and any other byte as true.
        isConflict = in.readByte() != 0;
        isFavorite = in.readByte() != 0;
        interestType = in.readInt();
        isShareSetting = in.readByte() != 0;
        isDeleted = in.readByte() != 0;
        serverId = in.readLong();
        serverCode = in.readString();
    }

    /**
     * Android looks up this static field by name; it builds DocInfo itself, so a subclass needs
     * its own.
     */
    public static final Parcelable.Creator<DocInfo> CREATOR = new Parcelable.Creator<DocInfo>() {
        @Override
        public DocInfo createFromParcel(Parcel in) {
            return new DocInfo(in);
        }

        @Override
        public DocInfo[] newArray(int size) {
            return new DocInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any change to this order must be matched in the protected constructor, or every later field
     * is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(fid);
        dest.writeInt(fType);
        dest.writeInt(ownerId);
        dest.writeString(fName);
        dest.writeString(extName);
        dest.writeString(version);
        dest.writeLong(fileSize);
        dest.writeInt(lastOperatorId);
        dest.writeString(lastOperatorName);
        dest.writeString(lastOperateTime);
        dest.writeInt(editorId);
        dest.writeString(editorName);
        dest.writeString(editTime);
        dest.writeInt(rights);
        dest.writeByte((byte) (isConflict ? 1 : 0));
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeInt(interestType);
        dest.writeByte((byte) (isShareSetting ? 1 : 0));
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeLong(serverId);
        dest.writeString(serverCode);
    }
}
