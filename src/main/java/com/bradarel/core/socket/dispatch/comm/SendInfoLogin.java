/*
 * Wraps a single socket id string for login and moves it through a Parcel, writing and reading
 * only that string.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注释: 登录信息
 */
public class SendInfoLogin implements Parcelable {
    private String socketId;

    public SendInfoLogin() {
    }

    protected SendInfoLogin(Parcel in) {
        // When null was written, readString returns null, so getSocketId can return null after
        // unparcelling.
        socketId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(socketId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SendInfoLogin> CREATOR = new Creator<SendInfoLogin>() {
        @Override
        public SendInfoLogin createFromParcel(Parcel in) {
            return new SendInfoLogin(in);
        }

        @Override
        public SendInfoLogin[] newArray(int size) {
            return new SendInfoLogin[size];
        }
    };

    public String getSocketId() {
        return socketId;
    }

    public void setSocketId(String socketId) {
        this.socketId = socketId;
    }

}
