package com.bradarel.model;

/**
 * A document a web page handed to WPS (wps.WpsService): its file name, local path, whether it is
 * opened for editing and where the edited file is uploaded; the same fields as
 * service.ObserverService.Builder writes.
 */
public class OpenDocInfoByWeb {
    private boolean edit;
    private String filename;
    private String path;
    private String uploadUrl;

    public boolean isEdit() {
        return edit;
    }

    public String getFilename() {
        return filename;
    }

    public String getPath() {
        return path;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
