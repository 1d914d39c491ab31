package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户空间限制: 已用空间的百分比 (推送类型 62).
 */
public class SendInfoUserSpaceLimit implements Parcelable {
    /**
     * 已用百分比.
     */
    @Bytes(position = 1, size = 4)
    private int percent;

    public SendInfoUserSpaceLimit() {
    }

    protected SendInfoUserSpaceLimit(Parcel in) {
        percent = in.readInt();
    }

    public static final Creator<SendInfoUserSpaceLimit> CREATOR = new Creator<SendInfoUserSpaceLimit>() {
        @Override
        public SendInfoUserSpaceLimit createFromParcel(Parcel in) {
            return new SendInfoUserSpaceLimit(in);
        }

        @Override
        public SendInfoUserSpaceLimit[] newArray(int size) {
            return new SendInfoUserSpaceLimit[size];
        }
    };

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(percent);
    }

    @Override
    public String toString() {
        return "percent:" + percent;
    }
}
