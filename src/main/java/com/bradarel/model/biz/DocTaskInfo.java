/*
 * Plain mutable record for one document transfer task. Callers set its public fields directly, and
 * toString renders every field for logging, including the deprecated rights. Talk is a separate
 * holder that pairs a talk id with its kind.
 */
package com.bradarel.model.biz;

public class DocTaskInfo {
    public String id;
    public String code;
    public long fileId;
    public long folderId;
    public String fileName;
    public String version;
    @Deprecated
    public int rights;
    public long size;
    public long length; //断点续传时: 保存文件已经上传的长度
    public String path;
    public String md5;  //断点续传时: 影响value的md5
    public long time;
    public int type;    //(参考: 业务常量类FileTaskType)
    public int status;  //(参考: 业务常量类FileTaskStatus)
    public int retry;
    public int open;    //0:上传后不打开; 1:上传后打开
    public String json;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and a null one prints as 'null', so an id of
        // null shows as id='null' rather than as an empty value.
        return "DocTaskInfo{" +
                "id='" + id + '\'' +
                ", code='" + code + '\'' +
                ", fileId=" + fileId +
                ", folderId=" + folderId +
                ", fileName='" + fileName + '\'' +
                ", version='" + version + '\'' +
                ", rights=" + rights +
                ", size=" + size +
                ", length=" + length +
                ", path='" + path + '\'' +
                ", md5='" + md5 + '\'' +
                ", time=" + time +
                ", type=" + type +
                ", status=" + status +
                ", retry=" + retry +
                ", open=" + open +
                ", json='" + json + '\'' +
                '}';
    }

    public static class Talk {
        public long talkId;
        public int type; //1:讨论; 2:会议

        public Talk() {
        }

        /**
         * Sets both fields; the no-argument constructor instead leaves talkId and type at 0.
         */
        public Talk(long talkId, int type) {
            this.talkId = talkId;
            this.type = type;
        }
    }
}
