/*
 * Holds a flat list of share grants under a Result; it is marked @Deprecated, and
 * ShareRightsDataResult carries a fuller form of the same grant fields.
 */
package com.bradarel.model;

import java.util.ArrayList;

@Deprecated
public class ShareRightsList {

    public Result result;

    public ArrayList<AuthorizeInfo> list;

    public static class AuthorizeInfo {
        public long targetId;

        public String targetName;

        public int targetType;

        public int shareRight;

        public int restrict;
    }
}
