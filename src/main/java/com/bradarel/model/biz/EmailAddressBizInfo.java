/*
 * Parcelable holder that ties an email address to a box id and a user id so it can be passed
 * between Android components. writeToParcel and the Parcel constructor must handle the fields in
 * the same order (long, int, then string), or reads shift onto the wrong fields.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

public class EmailAddressBizInfo implements Parcelable {
    private long boxId;
    private int userId;
    private String emailAddress;

    /**
     * This protected constructor is the only one, so code outside the package or a subclass gets
     * instances only from CREATOR reading a parcel.
     */
    protected EmailAddressBizInfo(Parcel in) {
        boxId = in.readLong();
        userId = in.readInt();
        emailAddress = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(boxId);
        dest.writeInt(userId);
        dest.writeString(emailAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EmailAddressBizInfo> CREATOR = new Creator<EmailAddressBizInfo>() {
        @Override
        public EmailAddressBizInfo createFromParcel(Parcel in) {
            return new EmailAddressBizInfo(in);
        }

        @Override
        public EmailAddressBizInfo[] newArray(int size) {
            return new EmailAddressBizInfo[size];
        }
    };

    public long getBoxId() {
        return boxId;
    }

    public void setBoxId(long boxId) {
        this.boxId = boxId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
