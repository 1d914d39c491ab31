/*
 * Holds one long identity value for checking a user's identity and passes it through a Parcel as a
 * single long. toString prints it as "identity:" followed by the number, for example
 * "identity:42".
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注释: 校验用户身份
 */
public class SendInfoIdentity implements Parcelable {
    long identity;

    public SendInfoIdentity() {
    }

    public SendInfoIdentity(long identity) {
        this.identity = identity;
    }

    public long getIdentity() {
        return identity;
    }

    public void setIdentity(long identity) {
        this.identity = identity;
    }

    @Override
    public String toString() {
        return "identity:" + identity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.identity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SendInfoIdentity> CREATOR = new Creator<SendInfoIdentity>() {
        @Override
        public SendInfoIdentity createFromParcel(Parcel source) {
            // Builds the object through the no-arg constructor and the setter, reading the single
            // long that writeToParcel wrote.
            SendInfoIdentity info = new SendInfoIdentity();
            info.setIdentity(source.readLong());
            return info;
        }

        @Override
        public SendInfoIdentity[] newArray(int size) {
            return new SendInfoIdentity[size];
        }
    };

}
