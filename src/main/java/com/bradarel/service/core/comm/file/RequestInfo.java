/*
 * Holds a request made of a one-byte type, an eight-byte server number, and account and password
 * strings, each placed one position after its four-byte UTF-8 length.
 */
package com.bradarel.service.core.comm.file;

import com.bradarel.service.core.comm.Bytes;

import java.nio.charset.StandardCharsets;

public class RequestInfo {

    /**
     * 请求类型
     */
    @Bytes(position = 1,size = 1)
    private int msgType;
    /**
     *  服务器编号
     */
    @Bytes(position = 2,size = 8)
    private long serverId;
    /**
     *  账号长度
     */
    @Bytes(position = 3,size = 4)
    private int accountLength;
    /**
     * 账号
     */
    @Bytes(position = 4)
    private String account;
    /**
     *  密码长度
     */
    @Bytes(position = 5,size = 4)
    private int passwordLength;
    /**
     * 密码
     */
    @Bytes(position = 6)
    private String password;
    public RequestInfo(int msgType,long serverId,String account,String password) {
        this.msgType = msgType;
        this.serverId = serverId;
        // Each length comes from the parameter, so it does not matter whether it is stored before
        // or after the string field; "admin" gives 5, and a null account or password throws
        // NullPointerException.
        this.accountLength = account.getBytes(StandardCharsets.UTF_8).length;
        this.account = account;
        this.passwordLength = password.getBytes(StandardCharsets.UTF_8).length;
        this.password = password;
    }
}
