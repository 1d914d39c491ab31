/*
 * Carries a process template's full detail (id, name, file name, archive folder id and its list of
 * ProcessNodeBizInfo nodes) as a Parcelable. writeToParcel and the Parcel constructor used by
 * CREATOR must keep the same field order. The nodes are written as a typed list and rebuilt
 * through ProcessNodeBizInfo.CREATOR, so that class's own parcel format is nested inside this one.
 */
package com.bradarel.model.biz.bpm;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProcessTemplateDetailBizInfo implements Parcelable {
    private long templateId;
    private String templateName;
    private String templateFileName;
    private long archiveFolderId;
    private ArrayList<ProcessNodeBizInfo> nodeList;

    public ProcessTemplateDetailBizInfo() {

    }

    protected ProcessTemplateDetailBizInfo(Parcel in) {
        templateId = in.readLong();
        templateName = in.readString();
        templateFileName = in.readString();
        archiveFolderId = in.readLong();
        // Each node is rebuilt with ProcessNodeBizInfo.CREATOR, matching writeTypedList in
        // writeToParcel. A null list written there is read back as null, not as an empty list.
        nodeList = in.createTypedArrayList(ProcessNodeBizInfo.CREATOR);
    }

    public static final Creator<ProcessTemplateDetailBizInfo> CREATOR = new Creator<ProcessTemplateDetailBizInfo>() {
        @Override
        public ProcessTemplateDetailBizInfo createFromParcel(Parcel in) {
            return new ProcessTemplateDetailBizInfo(in);
        }

        @Override
        public ProcessTemplateDetailBizInfo[] newArray(int size) {
            return new ProcessTemplateDetailBizInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no special contents such as file descriptors are flagged for this object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(templateId);
        dest.writeString(templateName);
        dest.writeString(templateFileName);
        dest.writeLong(archiveFolderId);
        dest.writeTypedList(nodeList);
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public long getArchiveFolderId() {
        return archiveFolderId;
    }

    public void setArchiveFolderId(long archiveFolderId) {
        this.archiveFolderId = archiveFolderId;
    }

    public ArrayList<ProcessNodeBizInfo> getNodeList() {
        return nodeList;
    }

    public void setNodeList(ArrayList<ProcessNodeBizInfo> nodeList) {
        this.nodeList = nodeList;
    }
}
