/*
 * Holds a mail notice: a remind id, the mail id and time, the sender name, and the mail title.
 * Each string is preceded by a length field that its @Bytes annotation names. As a Parcelable,
 * writeToParcel and CREATOR.createFromParcel move the seven fields in one fixed order: three
 * longs, then an int and a string, twice.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注释: 邮件实体
 */
public class SendInfoMail implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long remindId;// 通告ID
    @Bytes(position = 2, size = 8)
    private long mailId;// 邮件ID
    @Bytes(position = 3, size = 8)
    private long mailTime;// 邮件时间
    @Bytes(position = 4, size = 4)
    private int senderNameLength;
    /**
     * The length attribute refers to senderNameLength by name, so renaming that field means
     * updating this string too.
     */
    @Bytes(position = 5, length = "senderNameLength")
    private String senderName;
    @Bytes(position = 6, size = 4)
    private int mailTitleLength;
    @Bytes(position = 7, length = "mailTitleLength")
    private String mailTitle;

    public SendInfoMail() {
    }

    public long getRemindId() {
        return remindId;
    }

    public void setRemindId(long remindId) {
        this.remindId = remindId;
    }

    public long getMailId() {
        return mailId;
    }

    public void setMailId(long mailId) {
        this.mailId = mailId;
    }

    public long getMailTime() {
        return mailTime;
    }

    public void setMailTime(long mailTime) {
        this.mailTime = mailTime;
    }

    public int getSenderNameLength() {
        return senderNameLength;
    }

    public void setSenderNameLength(int senderNameLength) {
        this.senderNameLength = senderNameLength;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getMailTitleLength() {
        return mailTitleLength;
    }

    public void setMailTitleLength(int mailTitleLength) {
        this.mailTitleLength = mailTitleLength;
    }

    public String getMailTitle() {
        return mailTitle;
    }

    public void setMailTitle(String mailTitle) {
        this.mailTitle = mailTitle;
    }

    @Override
    public String toString() {
        // Produces name:value pairs joined by two spaces, for example "remindId:1  mailId:2  ...",
        // ending with mailTitle and no trailing separator.
        StringBuilder str = new StringBuilder();
        str.append("remindId:").append(remindId).append("  ");
        str.append("mailId:").append(mailId).append("  ");
        str.append("mailTime:").append(mailTime).append("  ");
        str.append("senderNameLength:").append(senderNameLength).append("  ");
        str.append("senderName:").append(senderName).append("  ");
        str.append("mailTitleLength:").append(mailTitleLength).append("  ");
        str.append("mailTitle:").append(mailTitle);
        return str.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(remindId);
        dest.writeLong(mailId);
        dest.writeLong(mailTime);
        dest.writeInt(senderNameLength);
        dest.writeString(senderName);
        dest.writeInt(mailTitleLength);
        dest.writeString(mailTitle);
    }

    public static final Creator<SendInfoMail> CREATOR = new Creator<SendInfoMail>() {
        @Override
        public SendInfoMail createFromParcel(Parcel in) {
            // Rebuilds the object through the no-arg constructor and setters, reading the values
            // in writeToParcel's order.
            SendInfoMail info = new SendInfoMail();
            info.setRemindId(in.readLong());
            info.setMailId(in.readLong());
            info.setMailTime(in.readLong());
            info.setSenderNameLength(in.readInt());
            info.setSenderName(in.readString());
            info.setMailTitleLength(in.readInt());
            info.setMailTitle(in.readString());
            return info;
        }

        @Override
        public SendInfoMail[] newArray(int size) {
            return new SendInfoMail[size];
        }
    };

}
