/*
 * Wraps a single update code for client-upgrade pushes and moves it between processes as a
 * Parcelable holding one int.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/**
 * 客户端升级信息。
 */
public class SendInfoClientUpdate implements Parcelable {
    /**
     * Rebuilds the object through the no-arg constructor and setUpdateCode, matching the single
     * writeInt in writeToParcel. Declaring it above the instance field does no harm, because it
     * touches no instance state when initialized.
     */
    public static final Creator<SendInfoClientUpdate> CREATOR = new Creator<SendInfoClientUpdate>() {
        @Override
        public SendInfoClientUpdate createFromParcel(Parcel parcel) {
            SendInfoClientUpdate info = new SendInfoClientUpdate();
            info.setUpdateCode(parcel.readInt());
            return info;
        }

        @Override
        public SendInfoClientUpdate[] newArray(int i) {
            return new SendInfoClientUpdate[i];
        }
    };
    /**
     * 升级号。
     */
    @Bytes(position = 1, size = 4)
    private int updateCode;

    public SendInfoClientUpdate() {
    }

    public SendInfoClientUpdate(int updateCode) {
        this.updateCode = updateCode;
    }

    public int getUpdateCode() {
        return updateCode;
    }

    public void setUpdateCode(int updateCode) {
        this.updateCode = updateCode;
    }

    /**
     * Used for logging; with updateCode 7 it returns "updateCode:7".
     */
    @Override
    public String toString() {
        return "updateCode:" + updateCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(updateCode);
    }
}
