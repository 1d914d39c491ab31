/*
 * Holds the reply to locking a file for online editing: a key, a Result status, and the lock
 * holder's user, client type, socket and lock time.
 */
package com.bradarel.model;

/**
 * <p>文件描述：文件加锁实体类。</p>
 */
public class EditorLockBiz {
    public String key;
    public Result result;
    public Data info;

    /**
     * 文件在线编辑加锁信息
     */
    public static final class Data {
        public int clientType;
        public long fileId;
        public int userId;
        public long lockTime;
        public String socketId;
        public String userGroupName;
        public String userName;

        public Data() {
        }
    }

}
