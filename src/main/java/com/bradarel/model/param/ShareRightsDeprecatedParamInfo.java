/*
 * Groups share entries under either a folder id or a file id. Each entry names a target, its
 * target type, a rights value and a restriction.
 */
package com.bradarel.model.param;

import java.util.ArrayList;

public class ShareRightsDeprecatedParamInfo {
    public static class ShareParamInfo {
        public long targetId; // 被赋权人id
        public int targetType; //byUser = 0; byOrganisationGroup = 1; byProjectRole = 2; byOrganisationRole = 3;
        public int right; // 被赋权人权限
        public int fileRestrict; // 限制：0 内部用户和外部用户都可使用， 1 仅外部用户1
    }

    public static class Folder {
        public long folderId; //文件夹ID
        public ArrayList<ShareParamInfo> shareParamList;
    }

    public static class File {
        public long fileId; //文件ID
        public ArrayList<ShareParamInfo> shareParamList;
    }
}
