/*
 * Describes a file being opened, including its local copy and checksum. The first constructor fits
 * a local file known by path and length. The second fits a server entry with folder, version and
 * rights but no local data. The third copies the server fields of an existing entry and takes the
 * local path, sha1, time and length from its arguments.
 */
package com.bradarel.model;

/**
 * <p>文件描述：打开文件信息类。</p>
 */
public class OpenFileInfo {
    public String code;//服务器标志码
    public String version;//版本号
    public long fileId;//文件id
    public long folderId;//父文件夹id
    public String filename;//文件名
    public long length;//文件大小
    public int rights;//权限
    public String filepath;//文件地址
    public long lastTime;//上一次使用时间
    public String sha1;//sha1数据

    /**
     * folderId, rights and lastTime start at 0, version starts as an empty string, and sha1 starts
     * as null.
     */
    public OpenFileInfo(String code, long fileId, long length, String filename, String filepath) {
        this.code = code;
        this.fileId = fileId;
        this.folderId = 0;
        this.filename = filename;
        this.version = "";
        this.rights = 0;
        this.filepath = filepath;
        this.sha1 = null;
        this.length = length;
        this.lastTime = 0;
    }

    /**
     * filepath and sha1 start as null, and length and lastTime start at 0.
     */
    public OpenFileInfo(String code, long fileId, long folderId, String filename, String version, int rights) {
        this.code = code;
        this.fileId = fileId;
        this.folderId = folderId;
        this.filename = filename;
        this.version = version;
        this.rights = rights;
        this.filepath = null;
        this.sha1 = null;
        this.length = 0;
        this.lastTime = 0;
    }

    /**
     * openFileInfo must not be null. Only its code, ids, name, version and rights are carried
     * over; the four local values come from the arguments.
     */
    public OpenFileInfo(OpenFileInfo openFileInfo, String filepath, String sha1, long lastTime, long length) {
        this.code = openFileInfo.code;
        this.fileId = openFileInfo.fileId;
        this.folderId = openFileInfo.folderId;
        this.filename = openFileInfo.filename;
        this.version = openFileInfo.version;
        this.rights = openFileInfo.rights;
        this.filepath = filepath;
        this.sha1 = sha1;
        this.length = length;
        this.lastTime = lastTime;
    }

    @Override
    public String toString() {
        // Prints all ten fields, with the string fields in quotes, so a null shows as 'null'.
        return "OpenFileInfo{" +
                "code='" + code + '\'' +
                ", fileId=" + fileId +
                ", folderId=" + folderId +
                ", filename='" + filename + '\'' +
                ", version='" + version + '\'' +
                ", rights=" + rights +
                ", filepath='" + filepath + '\'' +
                ", sha1='" + sha1 + '\'' +
                ", length=" + length +
                ", lastTime=" + lastTime +
                '}';
    }

    /**
     * 编辑文件信息。
     */
    public static class EditorInfo {
        public String code;//服务器标志码
        public long fileId;//文件id
        public String observerId;//观察id
        public String lockId;//加锁id


        public EditorInfo() {
        }
    }
}
