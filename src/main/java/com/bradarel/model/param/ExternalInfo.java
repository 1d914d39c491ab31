package com.bradarel.model.param;

/**
 * A share link to create or change, as sent to the server.
 */
public class ExternalInfo {
    public long externalId;
    public long fileId;
    public long folderId;
    public int confidential;
    public String startTimeString;
    public String availableDeadlineString;
    public int availableTimes;
    public long watermarkTemplateId;
    public int[] accessUserIds;
    public int[] accessGroupIds;
    public long[] accessContactIds;
    public int rights;
    public boolean encryptDownload;
    public boolean openEncryptionOnline;
    public int openEncryptionNumber;
    public String password;
}
