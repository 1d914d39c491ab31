package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文档签章流程通知 (推送类型 58). (UTF-8编码)
 */
public class SendInfoSigning implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long remindId;// 通告ID
    @Bytes(position = 2, size = 8)
    private long activityId;// 签章流程ID
    /**
     * 签章流程状态: 1 发起, 2/8 完成, 4 失败.
     */
    @Bytes(position = 3, size = 4)
    private int activityState;
    @Bytes(position = 4, size = 4)
    private int operatorNameLength;
    @Bytes(position = 5, length = "operatorNameLength")
    private String operatorName;
    @Bytes(position = 6, size = 4)
    private int activityTitleLength;
    @Bytes(position = 7, length = "activityTitleLength")
    private String activityTitle;

    public SendInfoSigning() {
    }

    protected SendInfoSigning(Parcel in) {
        remindId = in.readLong();
        activityId = in.readLong();
        activityState = in.readInt();
        operatorNameLength = in.readInt();
        operatorName = in.readString();
        activityTitleLength = in.readInt();
        activityTitle = in.readString();
    }

    public static final Creator<SendInfoSigning> CREATOR = new Creator<SendInfoSigning>() {
        @Override
        public SendInfoSigning createFromParcel(Parcel in) {
            return new SendInfoSigning(in);
        }

        @Override
        public SendInfoSigning[] newArray(int size) {
            return new SendInfoSigning[size];
        }
    };

    public long getRemindId() {
        return remindId;
    }

    public long getActivityId() {
        return activityId;
    }

    public int getActivityState() {
        return activityState;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getActivityTitle() {
        return activityTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(remindId);
        dest.writeLong(activityId);
        dest.writeInt(activityState);
        dest.writeInt(operatorNameLength);
        dest.writeString(operatorName);
        dest.writeInt(activityTitleLength);
        dest.writeString(activityTitle);
    }

    @Override
    public String toString() {
        return "remindId:" + remindId + "  activityId:" + activityId + "  activityState:" + activityState
                + "  operatorName:" + operatorName + "  activityTitle:" + activityTitle;
    }
}
