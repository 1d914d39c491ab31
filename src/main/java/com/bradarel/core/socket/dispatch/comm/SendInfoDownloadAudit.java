/*
 * Carries one download approval record (account id, account, account name, group name, client
 * count and download time) as a Parcelable. Each of the three strings follows an int length, and
 * the @Bytes positions run from 1 to 9 in that same interleaved order. writeToParcel and the
 * Parcel constructor used by CREATOR share this sequence exactly, so a new field has to go into
 * both at the same place. The length values are plain ints kept beside their strings, and nothing
 * here works one out from the other.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 下载审批
 */
public class SendInfoDownloadAudit implements Parcelable {
    /**
     * 账户ID
     */
    @Bytes(position = 1, size = 4) private int accountId;
    /**
     * (n1)帐号长度值
     */
    @Bytes(position = 2, size = 4) private int accountLength;
    /**
     * 账号, 长度：n1
     */
    @Bytes(position = 3) private String account;
    /**
     * (n2)账户名称长度值
     */
    @Bytes(position = 4, size = 4) private int accountNameLength;
    /**
     * 账户名称, 长度：n2
     */
    @Bytes(position = 5) private String accountName;
    /**
     * (n3)组名称长度值
     */
    @Bytes(position = 6, size = 4) private int groupNameLength;
    /**
     * 组名称, 长度：n3
     */
    @Bytes(position = 7) private String groupName;
    /**
     * 下载客户端数目
     */
    @Bytes(position = 8, size = 8) private long count;
    /**
     * 下载时间
     */
    @Bytes(position = 9, size = 8) private long time;

    /**
     * All fields start at 0 or null until the setters fill them.
     */
    public SendInfoDownloadAudit() {
    }

    /**
     * 从流中还原Parcel对象
     * @param parcel Parcel对象
     */
    protected SendInfoDownloadAudit(Parcel parcel) {
        // The read order int, int, String, int, String, int, String, long, long mirrors
        // writeToParcel. A field read out of turn would take the bytes of its neighbour.
        this.accountId = parcel.readInt();
        this.accountLength = parcel.readInt();
        this.account = parcel.readString();
        this.accountNameLength = parcel.readInt();
        this.accountName = parcel.readString();
        this.groupNameLength = parcel.readInt();
        this.groupName = parcel.readString();
        // count and time are both read as long, matching their size of 8 in @Bytes and the
        // writeLong calls.
        this.count = parcel.readLong();
        this.time = parcel.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are included, so the flag value is 0.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.accountId);
        dest.writeInt(this.accountLength);
        // A null account is written as null and read back as null by readString.
        dest.writeString(this.account);
        dest.writeInt(this.accountNameLength);
        dest.writeString(this.accountName);
        dest.writeInt(this.groupNameLength);
        dest.writeString(this.groupName);
        dest.writeLong(this.count);
        dest.writeLong(this.time);
    }

    public static final Parcelable.Creator<SendInfoDownloadAudit> CREATOR = new Parcelable.Creator<SendInfoDownloadAudit>() {
        @Override
        public SendInfoDownloadAudit createFromParcel(Parcel source) {
            // Builds the object through the protected Parcel constructor, which only classes in
            // this package or subclasses can call directly.
            return new SendInfoDownloadAudit(source);
        }

        @Override
        public SendInfoDownloadAudit[] newArray(int size) {
            // The array comes back with every slot null.
            return new SendInfoDownloadAudit[size];
        }
    };

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getAccountLength() {
        return accountLength;
    }

    public void setAccountLength(int accountLength) {
        this.accountLength = accountLength;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        // Only the string changes; accountLength keeps its earlier value.
        this.account = account;
    }

    public int getAccountNameLength() {
        return accountNameLength;
    }

    public void setAccountNameLength(int accountNameLength) {
        this.accountNameLength = accountNameLength;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        // Only the string changes; accountNameLength keeps its earlier value.
        this.accountName = accountName;
    }

    public int getGroupNameLength() {
        return groupNameLength;
    }

    public void setGroupNameLength(int groupNameLength) {
        this.groupNameLength = groupNameLength;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        // Only the string changes; groupNameLength keeps its earlier value.
        this.groupName = groupName;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
