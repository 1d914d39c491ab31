package com.bradarel.model.biz;

/**
 * One remembered "open with" choice: the app (package and class) chosen for a file suffix and its
 * MIME type; a row of dao.MimeDao.
 */
public class MimeBizInfo {
    private String suffix;
    private String mime;
    private String packageName;
    private String className;

    public String getSuffix() { return suffix; }
    public void setSuffix(String suffix) { this.suffix = suffix; }
    public String getMime() { return mime; }
    public void setMime(String mime) { this.mime = mime; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
}
