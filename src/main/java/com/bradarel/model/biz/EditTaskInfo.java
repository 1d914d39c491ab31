/*
 * Plain mutable record of an edit task, with public fields and no validation; toString lists every
 * field and quotes the strings, so a null path prints as path='null'.
 */
package com.bradarel.model.biz;

public class EditTaskInfo {
    public String code;
    public long fileId;
    public String fileName;
    public long size;
    public String path;
    public long time;
    public int index;

    @Override
    public String toString() {
        return "EditTaskInfo{" +
                "code='" + code + '\'' +
                ", fileId=" + fileId +
                ", fileName='" + fileName + '\'' +
                ", size=" + size +
                ", path='" + path + '\'' +
                ", time=" + time +
                ", index=" + index +
                '}';
    }
}
