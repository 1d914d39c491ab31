/*
 * Carries a process record (a 64-bit process id, an int launcher id and two strings, each paired
 * with an int length) between components, both as an Android Parcelable and as fields tagged with
 * @Bytes positions. writeToParcel and CREATOR.createFromParcel walk the six fields in the same
 * order, and nothing but that shared order binds the write to the read. toString renders every
 * field on one line for logging.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

public class SendInfoProcessPlayer implements Parcelable {

    /**
     * Positions 1 to 6 follow the declaration order; each fixed-width numeric field carries a byte
     * size (8 for the long, 4 for each int), while the two strings at positions 3 and 6 give none.
     */
    @Bytes(position = 1, size = 8)
    private long processId;

    /**
     * Stored and set independently of processName: no code here computes one from the other, so
     * whoever fills the record has to keep the two consistent.
     */
    @Bytes(position = 2, size = 4)
    private int processNameLength;

    @Bytes(position = 3)
    private String processName;

    @Bytes(position = 4, size = 4)
    private int launcherId;

    @Bytes(position = 5, size = 4)
    private int launcherNameLength;

    @Bytes(position = 6)
    private String launcherName;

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
        StringBuilder string = new StringBuilder();
        string.append("processId:" + processId + "  ");
        string.append("processNameLength:" + processNameLength + "  ");
        string.append("processName:" + processName + "  ");
        string.append("launcherId:" + launcherId + "  ");
        string.append("launcherNameLength:" + launcherNameLength + "  ");
        string.append("launcherName:" + launcherName);

        return String.valueOf(string);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must stay identical to the read order in createFromParcel;
        // inserting or swapping a field on one side alone shifts every later read.
        out.writeLong(processId);
        out.writeInt(processNameLength);
        out.writeString(processName);
        out.writeInt(launcherId);
        out.writeInt(launcherNameLength);
        out.writeString(launcherName);
    }

    public static final Parcelable.Creator<SendInfoProcessPlayer> CREATOR = new Parcelable.Creator<SendInfoProcessPlayer>() {

        @Override
        public SendInfoProcessPlayer createFromParcel(Parcel in) {
            SendInfoProcessPlayer player = new SendInfoProcessPlayer();
            player.setProcessId(in.readLong());
            player.setProcessNameLength(in.readInt());
            player.setProcessName(in.readString());
            player.setLauncherId(in.readInt());
            player.setLauncherNameLength(in.readInt());
            player.setLauncherName(in.readString());
            return player;
        }

        @Override
        public SendInfoProcessPlayer[] newArray(int size) {
            return new SendInfoProcessPlayer[size];
        }
    };
}
