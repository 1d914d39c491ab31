/*
 * Groups, for one account id, a file-level secret entry and a list of entries for operations. The
 * outer class is not Parcelable and only holds references. Its nested SecretInfo is Parcelable,
 * with a level, an id and a name, so single entries or their lists can be parceled on their own.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SecretBizInfo {
    private int accountId;
    private SecretInfo fileSecretInfo;
    private ArrayList<SecretInfo> operateSecret;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public SecretInfo getFileSecretInfo() {
        return fileSecretInfo;
    }

    public void setFileSecretInfo(SecretInfo fileSecretInfo) {
        this.fileSecretInfo = fileSecretInfo;
    }

    /**
     * Returns the list object itself, which is null until setOperateSecret is called.
     */
    public ArrayList<SecretInfo> getOperateSecret() {
        return operateSecret;
    }

    public void setOperateSecret(ArrayList<SecretInfo> operateSecret) {
        this.operateSecret = operateSecret;
    }

    public static class SecretInfo implements Parcelable {
        private int level;
        private long secretId;
        private String secretName;

        /**
         * This is the only constructor, so code outside the package or a subclass can only get a
         * SecretInfo from CREATOR reading a parcel.
         */
        protected SecretInfo(Parcel in) {
            level = in.readInt();
            secretId = in.readLong();
            secretName = in.readString();
        }

        /**
         * Writes int, long, string; the constructor must read them in that order, or level and
         * secretId would be read from the wrong bytes.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(level);
            dest.writeLong(secretId);
            dest.writeString(secretName);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SecretInfo> CREATOR = new Creator<SecretInfo>() {
            @Override
            public SecretInfo createFromParcel(Parcel in) {
                return new SecretInfo(in);
            }

            @Override
            public SecretInfo[] newArray(int size) {
                return new SecretInfo[size];
            }
        };

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public long getSecretId() {
            return secretId;
        }

        public void setSecretId(long secretId) {
            this.secretId = secretId;
        }

        public String getSecretName() {
            return secretName;
        }

        public void setSecretName(String secretName) {
            this.secretName = secretName;
        }
    }
}
