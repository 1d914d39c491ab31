/*
 * Builds a compact file descriptor. Its preview, download and edit flags are derived from one
 * rights value through the ActivityUtils checks.
 */
package com.bradarel.model.folder;

import com.bradarel.activity.utils.ActivityUtils;

public class SimpleFileInfo {
    public long id;
    public long size;
    public String name;
    public String version;
    public String code;
    public boolean preview;
    public boolean download;
    public boolean edit;

    public static SimpleFileInfo newInstance(long id, long size, String name, String version, String code, int rights, boolean checkout) {
        SimpleFileInfo simpleFileInfo = new SimpleFileInfo();
        simpleFileInfo.id = id;
        simpleFileInfo.size = size;
        simpleFileInfo.name = name;
        simpleFileInfo.version = version;
        simpleFileInfo.code = code;
        simpleFileInfo.preview = ActivityUtils.isExistPreviewRights(rights);
        simpleFileInfo.download = ActivityUtils.isExistDownloadRights(rights);
        // Edit is also set when checkout is true, whatever the rights value allows, because the
        // two are OR-ed.
        simpleFileInfo.edit = ActivityUtils.isExistEditRights(rights) || checkout;
        return simpleFileInfo;
    }
}
