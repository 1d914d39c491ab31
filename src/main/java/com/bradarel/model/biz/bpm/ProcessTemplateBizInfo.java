/*
 * Carries one process template's summary (id, name, file name, archive folder id, node count and
 * node names) between Android components as a Parcelable. writeToParcel writes the fields in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order. Changing one side without the other shifts every later field. The node count is stored on
 * its own and is never derived from or checked against the size of the name list.
 */
package com.bradarel.model.biz.bpm;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProcessTemplateBizInfo implements Parcelable {
    private long templateId;
    private String templateName;
    private String templateFileName;
    private long archiveFolderId;
    private int templateNodeNum;
    private ArrayList<String> templateNodeNameList;

    public ProcessTemplateBizInfo() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: long, two strings, long,
     * int, then the string list. A null list written by writeStringList comes back as null rather
     * than as an empty list.
     */
    protected ProcessTemplateBizInfo(Parcel in) {
        templateId = in.readLong();
        templateName = in.readString();
        templateFileName = in.readString();
        archiveFolderId = in.readLong();
        templateNodeNum = in.readInt();
        templateNodeNameList = in.createStringArrayList();
    }

    public static final Creator<ProcessTemplateBizInfo> CREATOR = new Creator<ProcessTemplateBizInfo>() {
        @Override
        public ProcessTemplateBizInfo createFromParcel(Parcel in) {
            return new ProcessTemplateBizInfo(in);
        }

        @Override
        public ProcessTemplateBizInfo[] newArray(int size) {
            return new ProcessTemplateBizInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because none of these fields carries special contents such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(templateId);
        dest.writeString(templateName);
        dest.writeString(templateFileName);
        dest.writeLong(archiveFolderId);
        dest.writeInt(templateNodeNum);
        dest.writeStringList(templateNodeNameList);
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

    public int getTemplateNodeNum() {
        return templateNodeNum;
    }

    public void setTemplateNodeNum(int templateNodeNum) {
        this.templateNodeNum = templateNodeNum;
    }

    public ArrayList<String> getTemplateNodeNameList() {
        return templateNodeNameList;
    }

    public void setTemplateNodeNameList(ArrayList<String> templateNodeNameList) {
        this.templateNodeNameList = templateNodeNameList;
    }
}
