/*
 * Holds a notice for a process participant: the process id and name, plus the id and name of the
 * person who launched it. Six @Bytes fields give the layout, and each name is preceded by an int
 * length field that its annotation names. As a Parcelable, writeToParcel writes the fields and
 * CREATOR.createFromParcel rebuilds them in one shared order: long, int, string, int, int, string.
 * toString dumps all six fields for logs.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注释: 流程参与者通知
 */
public class SendInfoProcessPlayer implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long processId;// 流程ID
    @Bytes(position = 2, size = 4)
    private int processNameLength;
    @Bytes(position = 3, length = "processNameLength")
    private String processName;// 流程标题
    /**
     * Four bytes in the layout and an int in the parcel, unlike processId, which is eight bytes
     * and a long.
     */
    @Bytes(position = 4, size = 4)
    private int launcherId;
    @Bytes(position = 5, size = 4)
    private int launcherNameLength;
    /**
     * The length comes from launcherNameLength, and setLauncherName does not update that count.
     */
    @Bytes(position = 6, length = "launcherNameLength")
    private String launcherName;

    public SendInfoProcessPlayer() {
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public int getProcessNameLength() {
        return processNameLength;
    }

    public void setProcessNameLength(int processNameLength) {
        this.processNameLength = processNameLength;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public int getLauncherId() {
        return launcherId;
    }

    public void setLauncherId(int launcherId) {
        this.launcherId = launcherId;
    }

    public int getLauncherNameLength() {
        return launcherNameLength;
    }

    public void setLauncherNameLength(int launcherNameLength) {
        this.launcherNameLength = launcherNameLength;
    }

    public String getLauncherName() {
        return launcherName;
    }

    public void setLauncherName(String launcherName) {
        this.launcherName = launcherName;
    }

    @Override
    public String toString() {
        // Writes name:value pairs separated by two spaces, ending with launcherName and no
        // trailing separator.
        StringBuilder str = new StringBuilder();
        str.append("processId:").append(processId).append("  ");
        str.append("processNameLength:").append(processNameLength).append("  ");
        str.append("processName:").append(processName).append("  ");
        str.append("launcherId:").append(launcherId).append("  ");
        str.append("launcherNameLength:").append(launcherNameLength).append("  ");
        str.append("launcherName:").append(launcherName);
        return str.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(processId);
        dest.writeInt(processNameLength);
        dest.writeString(processName);
        dest.writeInt(launcherId);
        dest.writeInt(launcherNameLength);
        dest.writeString(launcherName);
    }

    public static final Creator<SendInfoProcessPlayer> CREATOR = new Creator<SendInfoProcessPlayer>() {
        @Override
        public SendInfoProcessPlayer createFromParcel(Parcel in) {
            // Reads in the same order writeToParcel writes, setting each field through its setter.
            SendInfoProcessPlayer info = new SendInfoProcessPlayer();
            info.setProcessId(in.readLong());
            info.setProcessNameLength(in.readInt());
            info.setProcessName(in.readString());
            info.setLauncherId(in.readInt());
            info.setLauncherNameLength(in.readInt());
            info.setLauncherName(in.readString());
            return info;
        }

        @Override
        public SendInfoProcessPlayer[] newArray(int size) {
            return new SendInfoProcessPlayer[size];
        }
    };

}
