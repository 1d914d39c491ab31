/*
 * Carries one mail notice as an Android Parcelable: a remind id, the mail's id and time, and the
 * sender name and mail title, each after an int field named as its length. The @Bytes annotations
 * number the seven fields in declaration order. writeToParcel writes long, long, long, int,
 * string, int, string, and CREATOR.createFromParcel reads the same sequence back through the
 * setters, so the two must change in step.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

public class SendInfoMail implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long remindId;
    @Bytes(position = 2, size = 8)
    private long mailId;
    @Bytes(position = 3, size = 8)
    private long mailTime;
    /**
     * senderNameLength is stored apart from senderName, and neither setter updates the other. The
     * same holds for mailTitleLength and mailTitle.
     */
    @Bytes(position = 4, size = 4)
    private int senderNameLength;
    @Bytes(position = 5)
    private String senderName;
    @Bytes(position = 6, size = 4)
    private int mailTitleLength;
    @Bytes(position = 7)
    private String mailTitle;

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
        // Yields, for example, remindId:1  mailId:2  mailTime:0 and so on through the fields, with
        // a null title printed as mailTitle:null.
        StringBuilder sb = new StringBuilder();
        sb.append("remindId:" + remindId + "  ");
        sb.append("mailId:" + mailId + "  ");
        sb.append("mailTime:" + mailTime + "  ");
        sb.append("senderNameLength:" + senderNameLength + "  ");
        sb.append("senderName:" + senderName + "  ");
        sb.append("mailTitleLength:" + mailTitleLength + "  ");
        sb.append("mailTitle:" + mailTitle);
        return String.valueOf(sb);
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
        // writeString takes null and readString returns it, so a missing sender or title stays
        // null after a round trip.
        dest.writeString(senderName);
        dest.writeInt(mailTitleLength);
        dest.writeString(mailTitle);
    }
    /**
     * Android finds this field through its public static name CREATOR. It uses the implicit no-arg
     * constructor, which leaves fields zero or null until the setters run.
     */
    public static final Parcelable.Creator<SendInfoMail> CREATOR = new Parcelable.Creator<SendInfoMail>() {
        @Override
        public SendInfoMail createFromParcel(Parcel in) {
            SendInfoMail sendInfoMail = new SendInfoMail();
            sendInfoMail.setRemindId(in.readLong());
            sendInfoMail.setMailId(in.readLong());
            sendInfoMail.setMailTime(in.readLong());
            sendInfoMail.setSenderNameLength(in.readInt());
            sendInfoMail.setSenderName(in.readString());
            sendInfoMail.setMailTitleLength(in.readInt());
            sendInfoMail.setMailTitle(in.readString());
            return sendInfoMail;
        }
        @Override
        public SendInfoMail[] newArray(int size) {
            // Returns a new array of nulls of the requested length.
            return new SendInfoMail[size];
        }
    };
}
