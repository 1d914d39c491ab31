/*
 * Response holding a status code, a text description and a list of user id and name pairs, with no
 * behavior.
 */
package com.bradarel.model;

import java.util.ArrayList;

/**
 * 低密用户响应对象
 */
public class SigningLowSecretLevelUserResult {

    public int result;

    public String resultDesc;

    public ArrayList<Data> data;

    public static class Data {

        /**
         * 用户id
         */
        public int userId;

        /**
         * 用户名称
         */
        public String userName;
    }

}
