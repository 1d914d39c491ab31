package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/**
 * A colleague came online: the user and the client type (the same 4 + 4 bytes the oldest push
 * service reads).
 */
public class SendInfoUserOnline implements Parcelable {
    @Bytes(position = 1, size = 4)
    private int userId;

    @Bytes(position = 2, size = 4)
    private int clientType;

    public SendInfoUserOnline() {
    }

    protected SendInfoUserOnline(Parcel in) {
        userId = in.readInt();
        clientType = in.readInt();
    }

    public static final Creator<SendInfoUserOnline> CREATOR = new Creator<SendInfoUserOnline>() {
        @Override
        public SendInfoUserOnline createFromParcel(Parcel in) {
            return new SendInfoUserOnline(in);
        }

        @Override
        public SendInfoUserOnline[] newArray(int size) {
            return new SendInfoUserOnline[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeInt(clientType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getUserId() {
        return userId;
    }

    public int getClientType() {
        return clientType;
    }
}
