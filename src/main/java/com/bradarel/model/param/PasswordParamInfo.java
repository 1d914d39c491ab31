package com.bradarel.model.param;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Body of the password change (UserWebService.modifyPassword):
 * {"accCode":"","oldMd5Pwd":"md5","newMd5Pwd":"md5"}; the passwords go as MD5 hex digests.
 */
public class PasswordParamInfo {
    public String accCode;
    public String oldMd5Pwd;
    public String newMd5Pwd;

    public void setAccount(String account) {
        this.accCode = account;
    }

    public void setOldPassword(String password) {
        this.oldMd5Pwd = md5(password);
    }

    public void setNewPassword(String password) {
        this.newMd5Pwd = md5(password);
    }

    private static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
