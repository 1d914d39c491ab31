/*
 * Holds a file lock reply: a key, a Result status, and who holds the lock, from which client, on
 * which file and since when.
 */
package com.bradarel.model;

public class FileLockBiz {

    public String key;
    public Result result;
    public Info info;

    public static class Info {
        public int userId;

        public String userName;

        public long lockTime;

        public int clientType;

        public long fileId;

        public String userGroupName;
    }
}
