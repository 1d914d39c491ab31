/*
 * Carries a signing list response: a status code and a list of activity summaries, each holding
 * its own list of signer users. The types hold data only, and unassigned lists are null, not
 * empty.
 */
package com.bradarel.model;

import java.util.ArrayList;

/**
 * 查询签批列表
 */
public class SigningListResult {

    public int result;

    /**
     * Null until assigned, so both an empty list and a null one must be handled.
     */
    public ArrayList<Data> data;

    public static class Data {

        /**
         * 签批活动ID
         */
        public long activityId;

        /**
         * 签批主题
         */
        public String signingTitle;

        /**
         * 签批状态
         */
        public int signingState;

        /**
         * 签批人的用户信息列表
         */
        public ArrayList<UserInfo> userList;

        /**
         * 签批开始时间
         */
        public long startTime;

        /**
         * 签批结束时间
         */
        public long endTime;

    }

    public static class UserInfo {
        /**
         * 用户ID
         */
        public int userId;

        /**
         * 用户名称
         */
        public String username;

        /**
         * 用户性别
         */
        public int gender;
    }

}
