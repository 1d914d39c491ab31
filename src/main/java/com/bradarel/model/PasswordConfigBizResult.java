/*
 * Holds the server's password rules: a length value and a switch for checking complexity.
 */
package com.bradarel.model;

/**
 * <p>文件描述：密码配置返回值类。</p>
 */
public class PasswordConfigBizResult {
    public int result;
    public Config data;

    public PasswordConfigBizResult() {
    }

    public static final class Config {
        public int pwdLength;
        public boolean checkPwdComplexity;

        public Config() {
        }
    }
}
