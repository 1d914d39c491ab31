/*
 * Holds three eight-byte sizes from the @Bytes layout: total, free and limit space. As a
 * Parcelable it writes them as three longs, and its Parcel constructor reads them back in the same
 * order. The fields are stored as given, with no check that free or limit space fits within total.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

public class SendInfoDiskSpaceLimit implements Parcelable {

    /**
     * 总空间.
     */
    @Bytes(position = 1, size = 8)
    private long totalSpaceSize;

    /**
     * 剩余空间.
     */
    @Bytes(position = 2, size = 8)
    private long freeSpaceSize;

    /**
     * 限制空间.
     */
    @Bytes(position = 3, size = 8)
    private long limitSpaceSize;

    public SendInfoDiskSpaceLimit() {
    }

    protected SendInfoDiskSpaceLimit(Parcel in) {
        // Order is total, free, limit, matching writeToParcel. Swapping two reads would silently
        // swap their values, since all three are longs and nothing catches the mismatch.
        totalSpaceSize = in.readLong();
        freeSpaceSize = in.readLong();
        limitSpaceSize = in.readLong();
    }

    public static final Creator<SendInfoDiskSpaceLimit> CREATOR = new Creator<SendInfoDiskSpaceLimit>() {
        @Override
        public SendInfoDiskSpaceLimit createFromParcel(Parcel in) {
            return new SendInfoDiskSpaceLimit(in);
        }

        @Override
        public SendInfoDiskSpaceLimit[] newArray(int size) {
            return new SendInfoDiskSpaceLimit[size];
        }
    };

    public long getTotalSpaceSize() {
        return totalSpaceSize;
    }

    public void setTotalSpaceSize(long totalSpaceSize) {
        this.totalSpaceSize = totalSpaceSize;
    }

    public long getFreeSpaceSize() {
        return freeSpaceSize;
    }

    public void setFreeSpaceSize(long freeSpaceSize) {
        this.freeSpaceSize = freeSpaceSize;
    }

    public long getLimitSpaceSize() {
        return limitSpaceSize;
    }

    public void setLimitSpaceSize(long limitSpaceSize) {
        this.limitSpaceSize = limitSpaceSize;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(totalSpaceSize);
        parcel.writeLong(freeSpaceSize);
        parcel.writeLong(limitSpaceSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
