package com.bradarel.model.biz;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.app.Preferences;
import com.bradarel.core.http.ServerInfo;
import com.bradarel.model.UserTreeResult;

import java.util.List;

/**
 * A node of the organisation tree (group, role or member) as the user browsers show it.
 * Source types: 1, 4, 5 groups; 2 female and 3 male members; 6 roles.
 */
public class UserTreeBizInfo implements Parcelable {
    private String itemId;
    private String itemName;
    private String parentId;
    private int serverId;
    private long serverSourceId;
    private int sourceId;
    private int sourceType;
    private String pinyin;
    private String account;
    private int accountNum;
    private String mailAddress;
    private String mailPinyin;
    private String job;
    private int accountType;

    public UserTreeBizInfo() {
    }

    /** A node from the server's user tree; ids are narrowed to int as the tree browsers do. */
    public UserTreeBizInfo(UserTreeResult.Item item) {
        itemId = item.itemIdStr;
        itemName = item.itemName;
        parentId = item.parentIdStr == null ? "" : item.parentIdStr;
        serverId = (int) item.serverId;
        serverSourceId = (int) item.serverSourceId;
        sourceId = (int) item.itemId;
        sourceType = item.itemType;
        pinyin = "";
        account = "";
        accountNum = item.accountNum;
        mailAddress = item.mailAddress;
        mailPinyin = "";
        job = item.job;
        accountType = item.spareType;
    }

    /**
     * Nodes that come without a server id (0) belong to the server the user is signed in to.
     */
    public static void resetServerId(List<UserTreeBizInfo> list, Context context) {
        if (list == null) return;
        ServerInfo server = Preferences.Connect.getServer(Preferences.Connect.code(context), context);
        if (server == null) return;
        for (UserTreeBizInfo info : list) {
            if (info.serverId == 0) {
                info.serverId = (int) server.serverId;
            }
        }
    }

    /** Index of the node whose item id is {@code parentId}, or -1. */
    public static int getParentIndex(List<UserTreeBizInfo> list, String parentId) {
        if (list == null || parentId == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            if (parentId.equals(list.get(i).itemId)) {
                return i;
            }
        }
        return -1;
    }

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public String getItemName() { return itemName; }
    public void setItemName(String itemName) { this.itemName = itemName; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public int getServerId() { return serverId; }
    public void setServerId(int serverId) { this.serverId = serverId; }
    public long getServerSourceId() { return serverSourceId; }
    public void setServerSourceId(long serverSourceId) { this.serverSourceId = serverSourceId; }
    public int getSourceId() { return sourceId; }
    public void setSourceId(int sourceId) { this.sourceId = sourceId; }
    public int getSourceType() { return sourceType; }
    public void setSourceType(int sourceType) { this.sourceType = sourceType; }
    public String getPinyin() { return pinyin; }
    public void setPinyin(String pinyin) { this.pinyin = pinyin; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public int getAccountNum() { return accountNum; }
    public void setAccountNum(int accountNum) { this.accountNum = accountNum; }
    public void setMailAddress(String mailAddress) { this.mailAddress = mailAddress; }
    public void setMailPinyin(String mailPinyin) { this.mailPinyin = mailPinyin; }
    public String getJob() { return job; }
    public void setJob(String job) { this.job = job; }
    public int getAccountType() { return accountType; }
    public void setAccountType(int accountType) { this.accountType = accountType; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemId);
        dest.writeString(itemName);
        dest.writeString(parentId);
        dest.writeInt(serverId);
        dest.writeLong(serverSourceId);
        dest.writeInt(sourceId);
        dest.writeInt(sourceType);
        dest.writeString(pinyin);
        dest.writeString(account);
        dest.writeInt(accountNum);
        dest.writeString(mailAddress);
        dest.writeString(mailPinyin);
        dest.writeString(job);
        dest.writeInt(accountType);
    }

    protected UserTreeBizInfo(Parcel in) {
        itemId = in.readString();
        itemName = in.readString();
        parentId = in.readString();
        serverId = in.readInt();
        serverSourceId = in.readLong();
        sourceId = in.readInt();
        sourceType = in.readInt();
        pinyin = in.readString();
        account = in.readString();
        accountNum = in.readInt();
        mailAddress = in.readString();
        mailPinyin = in.readString();
        job = in.readString();
        accountType = in.readInt();
    }

    public static final Creator<UserTreeBizInfo> CREATOR = new Creator<UserTreeBizInfo>() {
        @Override
        public UserTreeBizInfo createFromParcel(Parcel in) {
            return new UserTreeBizInfo(in);
        }

        @Override
        public UserTreeBizInfo[] newArray(int size) {
            return new UserTreeBizInfo[size];
        }
    };
}
