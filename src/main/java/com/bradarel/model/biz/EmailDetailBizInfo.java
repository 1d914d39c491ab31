/*
 * Parcelable view of one received mail: addresses, sender, send time, title, the body as both text
 * and HTML, and a list of attachment items. Values enter through the setters or through CREATOR,
 * which calls the Parcel constructor. writeToParcel and that constructor must keep the same field
 * order. No public constructor exists, so code outside the package gets instances from a parcel or
 * a subclass.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class EmailDetailBizInfo implements Parcelable {
    private long mailId;    //云主键Id(用于获取邮件正文使用)
    private String emailAddress;
    private String senderAddress;
    private String senderName;
    private long sentTime;
    private String mailTitle;
    private String mailContentText;
    private String mailContentHtml;
    /**
     * Each element is flattened with its own writeToParcel and rebuilt with BaseBizExInfo.CREATOR,
     * so the element type must stay Parcelable.
     */
    private ArrayList<BaseBizExInfo> attachmentList;

    protected EmailDetailBizInfo(Parcel in) {
        mailId = in.readLong();
        emailAddress = in.readString();
        senderAddress = in.readString();
        senderName = in.readString();
        sentTime = in.readLong();
        mailTitle = in.readString();
        mailContentText = in.readString();
        mailContentHtml = in.readString();
        // A list written as null comes back as null, not as an empty list, so readers must check
        // it before iterating.
        attachmentList = in.createTypedArrayList(BaseBizExInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mailId);
        dest.writeString(emailAddress);
        dest.writeString(senderAddress);
        dest.writeString(senderName);
        dest.writeLong(sentTime);
        dest.writeString(mailTitle);
        // Text and HTML bodies are separate strings, and both are written even when either one is
        // null.
        dest.writeString(mailContentText);
        dest.writeString(mailContentHtml);
        // The list must stay last, matching the read order in the constructor; a new field has to
        // be added at the same position in both methods.
        dest.writeTypedList(attachmentList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EmailDetailBizInfo> CREATOR = new Creator<EmailDetailBizInfo>() {
        @Override
        public EmailDetailBizInfo createFromParcel(Parcel in) {
            return new EmailDetailBizInfo(in);
        }

        @Override
        public EmailDetailBizInfo[] newArray(int size) {
            return new EmailDetailBizInfo[size];
        }
    };

    public long getMailId() {
        return mailId;
    }

    public void setMailId(long mailId) {
        this.mailId = mailId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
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

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public String getMailTitle() {
        return mailTitle;
    }

    public void setMailTitle(String mailTitle) {
        this.mailTitle = mailTitle;
    }

    public String getMailContentText() {
        return mailContentText;
    }

    public void setMailContentText(String mailContentText) {
        this.mailContentText = mailContentText;
    }

    public String getMailContentHtml() {
        return mailContentHtml;
    }

    public void setMailContentHtml(String mailContentHtml) {
        this.mailContentHtml = mailContentHtml;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<BaseBizExInfo> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(ArrayList<BaseBizExInfo> attachmentList) {
        this.attachmentList = attachmentList;
    }
}
