package com.bradarel.model;

/**
 * A document opened from the middle generation's screens (service.OpenDocService): which file
 * and version, where its decrypted copy lies, how it was opened (type 100 = for editing, locked
 * on the server) and whether an outside editor has it open. It travels to WPS as JSON.
 */
public class OpenDocInfo {
    private long fileId;
    private long folderId;
    private String version;
    private String name;
    private String code;
    private int type;
    private int rights;
    private String path;
    private boolean opened;

    public OpenDocInfo(long fileId, long folderId, String version, String name, String code, int type, int rights) {
        this.fileId = fileId;
        this.folderId = folderId;
        this.version = version;
        this.name = name;
        this.code = code;
        this.type = type;
        this.rights = rights;
    }

    public long getFileId() {
        return fileId;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRights() {
        return rights;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }
}
