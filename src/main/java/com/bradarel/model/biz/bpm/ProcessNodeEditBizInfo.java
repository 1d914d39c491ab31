package com.bradarel.model.biz.bpm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 签核节点编辑记录 (kept with the process detail; no screen reads its fields).
 */
public class ProcessNodeEditBizInfo implements Parcelable {

    public ProcessNodeEditBizInfo() {}

    protected ProcessNodeEditBizInfo(Parcel in) {}

    public static final Creator<ProcessNodeEditBizInfo> CREATOR = new Creator<ProcessNodeEditBizInfo>() {
        @Override
        public ProcessNodeEditBizInfo createFromParcel(Parcel in) {
            return new ProcessNodeEditBizInfo(in);
        }

        @Override
        public ProcessNodeEditBizInfo[] newArray(int size) {
            return new ProcessNodeEditBizInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}
}
