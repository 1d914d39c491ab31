/*
 * Wraps a single capacity status, one byte wide in the @Bytes layout, and passes it between
 * Android components as a Parcelable. The Parcel carries it as a full int, which the Parcel
 * constructor reads back as writeToParcel wrote it.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class SendInfoCapacity implements Parcelable {

    /**
     * 容量状态.
     */
    @Bytes(position = 1, size = 1)
    private int status;

    public SendInfoCapacity() {
    }

    protected SendInfoCapacity(Parcel in) {
        status = in.readInt();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SendInfoCapacity> CREATOR = new Creator<SendInfoCapacity>() {
        @Override
        public SendInfoCapacity createFromParcel(Parcel source) {
            return new SendInfoCapacity(source);
        }

        @Override
        public SendInfoCapacity[] newArray(int size) {
            return new SendInfoCapacity[size];
        }
    };
}
