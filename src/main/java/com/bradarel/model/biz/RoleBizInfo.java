/*
 * Parcelable holder for a role's id, index and name; the setters or CREATOR fill it, and
 * writeToParcel writes it back out.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

public class RoleBizInfo implements Parcelable {
    private int roleId;
    private int roleIndex;
    private String roleName;

    /**
     * Leaves roleId and roleIndex at 0 and roleName null.
     */
    public RoleBizInfo() {
    }

    /**
     * Reads int, int, string, the order writeToParcel writes them. Since both leading fields are
     * ints, swapping roleId and roleIndex in only one method would silently exchange their values.
     */
    protected RoleBizInfo(Parcel in) {
        roleId = in.readInt();
        roleIndex = in.readInt();
        roleName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(roleId);
        dest.writeInt(roleIndex);
        dest.writeString(roleName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * newArray only allocates, and its slots stay null until filled.
     */
    public static final Creator<RoleBizInfo> CREATOR = new Creator<RoleBizInfo>() {
        @Override
        public RoleBizInfo createFromParcel(Parcel in) {
            return new RoleBizInfo(in);
        }

        @Override
        public RoleBizInfo[] newArray(int size) {
            return new RoleBizInfo[size];
        }
    };

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public void setRoleIndex(int roleIndex) {
        this.roleIndex = roleIndex;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
