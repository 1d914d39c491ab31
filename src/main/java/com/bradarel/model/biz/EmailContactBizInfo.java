/*
 * Parcelable holder for a mail sender's address and name, keyed by a box id. The setters fill it,
 * and writeToParcel together with the private Parcel constructor carry it across component or
 * process boundaries.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

public class EmailContactBizInfo implements Parcelable {
    private long emailBoxId;//本表Id
    private String senderAddress;
    private String senderName;

    public EmailContactBizInfo() {
    }

    /**
     * Private, so only CREATOR can rebuild an object from a parcel; it reads long, string, string
     * in the exact order writeToParcel writes them.
     */
    private EmailContactBizInfo(Parcel in) {
        emailBoxId = in.readLong();
        senderAddress = in.readString();
        senderName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(emailBoxId);
        dest.writeString(senderAddress);
        dest.writeString(senderName);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    public static final Creator<EmailContactBizInfo> CREATOR = new Creator<EmailContactBizInfo>() {
        @Override
        public EmailContactBizInfo createFromParcel(Parcel in) {
            return new EmailContactBizInfo(in);
        }

        @Override
        public EmailContactBizInfo[] newArray(int size) {
            return new EmailContactBizInfo[size];
        }
    };

    public long getEmailBoxId() {
        return emailBoxId;
    }

    public void setEmailBoxId(long emailBoxId) {
        this.emailBoxId = emailBoxId;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
}
