package com.bradarel.model;

import java.util.ArrayList;

/**
 * A server reply that lists the users now online: the result and one entry per user.
 */
public class UserOnLine {
    private Result result;
    private ArrayList<OnLineInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<OnLineInfo> getList() {
        return list == null ? new ArrayList<OnLineInfo>() : list;
    }

    /** One online user: who, on which server, and how the user is shown. */
    public static class OnLineInfo {
        private int userId;
        private long serverId;
        private long serverAccountId;
        private String userName;
        private String job;
        private int gender;
        private int accountType;

        public int getUserId() {
            return userId;
        }

        public long getServerId() {
            return serverId;
        }

        public long getServerAccountId() {
            return serverAccountId;
        }

        public String getUserName() {
            return userName;
        }

        public String getJob() {
            return job;
        }

        public int getGender() {
            return gender;
        }

        public int getAccountType() {
            return accountType;
        }
    }
}
