/*
 * Wraps one four-byte update code from the @Bytes layout and flattens it to a Parcel as a single
 * int. Its Creator builds the object with the no-argument constructor and setUpdateCode instead of
 * a Parcel constructor.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class SendInfoClientUpdate implements Parcelable {

    /**
     * 升级数据.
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
        parcel.writeInt(this.updateCode);
    }

    public static final Creator<SendInfoClientUpdate> CREATOR = new Creator<SendInfoClientUpdate>() {
        @Override
        public SendInfoClientUpdate createFromParcel(Parcel in) {
            // Reads the single int that writeToParcel wrote. Any field added later must be written
            // there and read here in the same order.
            SendInfoClientUpdate sendInfoClientUpdate = new SendInfoClientUpdate();
            sendInfoClientUpdate.setUpdateCode(in.readInt());
            return sendInfoClientUpdate;
        }

        @Override
        public SendInfoClientUpdate[] newArray(int size) {
            return new SendInfoClientUpdate[size];
        }
    };
}
