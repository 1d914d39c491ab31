/*
 * Holds the fifteen fields of a client login record, each tagged by @Bytes with its place in the
 * byte layout: fixed-width numbers carry a size, and each string names the int field that holds
 * its byte count, placed just before it. The full constructor stores the values and derives every
 * length field from its string, and the two shorter constructors delegate to it with defaults.
 * Setters change one field at a time, so a string and its length agree only if the caller sets
 * both. Going by the declared sizes, the fixed-width fields take 40 bytes, plus the string bytes.
 */
package com.bradarel.core.socket.dispatch.comm;

import com.bradarel.core.socket.utils.ByteUtils;

/**
 * 登录信息. (UTF-8编码)
 */
public class LoginInfo {

    /**
     * 客户端类型.
     */
    @Bytes(position = 1, size = 4)
    private int clientType;

    /**
     * 客户端版本号长度.
     */
    @Bytes(position = 2, size = 4)
    private int clientVersionLength;

    /**
     * 客户端版本号.
     */
    @Bytes(position = 3, length = "clientVersionLength")
    private String clientVersion;

    /**
     * 序列号长度.
     */
    @Bytes(position = 4, size = 4)
    private int serialNumberLength;

    /**
     * 序列号.
     */
    @Bytes(position = 5, length = "serialNumberLength")
    private String serialNumber;

    /**
     * 服务器ID.
     */
    @Bytes(position = 6, size = 8)
    private long serverId;

    /**
     * 账号长度.
     */
    @Bytes(position = 7, size = 4)
    private int accountLength;

    /**
     * 账号.
     */
    @Bytes(position = 8, length = "accountLength")
    private String account;

    /**
     * 密码长度.
     */
    @Bytes(position = 9, size = 4)
    private int passwordLength;

    /**
     * 密码.
     */
    @Bytes(position = 10, length = "passwordLength")
    private String password;

    /**
     * 远地址长度.
     */
    @Bytes(position = 11, size = 4)
    private int remoteIpLength;

    /**
     * 远地址.
     */
    @Bytes(position = 12, length = "remoteIpLength")
    private String remoteIp;

    /**
     * Mac 地址长度.
     */
    @Bytes(position = 13, size = 4)
    private int macLength;

    /**
     * Mac 地址.
     */
    @Bytes(position = 14, length = "macLength")
    private String mac;

    /**
     * 日志版本号.
     */
    @Bytes(position = 15, size = 4)
    private int version;

    /**
     * Leaves every number at 0 and every string null. All fields, the length fields included, must
     * then be filled through the setters before the object is used as a whole; toString on such an
     * instance prints null for each string.
     */
    public LoginInfo() {
    }

    /**
     * 远地址与 Mac 地址为空，日志版本号默认为 4.
     */
    public LoginInfo(int clientType, long serverId, String account, String password, String clientVersion,
                     String serialNumber) throws Exception {
        // Passes empty strings for remoteIp and mac, so remoteIpLength and macLength come out 0,
        // and fixes the log version at 4. The serialNumber argument fills the full constructor's
        // macAddr parameter, which that constructor stores as serialNumber.
        this(clientType, serverId, account, password, clientVersion, serialNumber, "", "", 4);
    }

    /**
     * 服务器ID默认为 0.
     */
    public LoginInfo(int clientType, String account, String password, String clientVersion, String macAddr,
                     String remoteIp, String mac, int version) throws Exception {
        // Passes 0 for serverId. Here macAddr is what ends up in serialNumber, while mac is a
        // separate field with its own length.
        this(clientType, 0, account, password, clientVersion, macAddr, remoteIp, mac, version);
    }

    /**
     * 赋值所有字段并按 UTF-8 计算各字符串的字节长度.
     */
    public LoginInfo(int clientType, long serverId, String account, String password, String clientVersion,
                     String macAddr, String remoteIp, String mac, int version) throws Exception {
        // Values are copied as given. A null account, password, clientVersion, macAddr, remoteIp
        // or mac makes the matching getBytes call below throw a NullPointerException.
        this.clientType = clientType;
        this.serverId = serverId;
        this.account = account;
        this.password = password;
        this.clientVersion = clientVersion;
        this.serialNumber = macAddr;
        this.remoteIp = remoteIp;
        this.mac = mac;
        this.version = version;

        // Lengths count encoded bytes, not chars: in UTF-8 an account "abc" gives accountLength 3,
        // while two Chinese characters give 6. The strings must be assigned first, because these
        // lines read them back from the fields.
        clientVersionLength = clientVersion.getBytes(ByteUtils.UTF_8).length;
        accountLength = this.account.getBytes(ByteUtils.UTF_8).length;
        passwordLength = this.password.getBytes(ByteUtils.UTF_8).length;
        serialNumberLength = this.serialNumber.getBytes(ByteUtils.UTF_8).length;
        remoteIpLength = this.remoteIp.getBytes(ByteUtils.UTF_8).length;
        macLength = this.mac.getBytes(ByteUtils.UTF_8).length;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public int getClientVersionLength() {
        return clientVersionLength;
    }

    public void setClientVersionLength(int clientVersionLength) {
        this.clientVersionLength = clientVersionLength;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public int getSerialNumberLength() {
        return serialNumberLength;
    }

    public void setSerialNumberLength(int serialNumberLength) {
        this.serialNumberLength = serialNumberLength;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public int getAccountLength() {
        return accountLength;
    }

    public void setAccountLength(int accountLength) {
        this.accountLength = accountLength;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Does not touch accountLength. After changing the account, call setAccountLength with its new
     * byte count, or the two no longer agree.
     */
    public void setAccount(String account) {
        this.account = account;
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    public int getRemoteIpLength() {
        return remoteIpLength;
    }

    public void setRemoteIpLength(int remoteIpLength) {
        this.remoteIpLength = remoteIpLength;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getMacLength() {
        return macLength;
    }

    public void setMacLength(int macLength) {
        this.macLength = macLength;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Lists the fields in @Bytes position order, each length next to its string.
        return "LoginInfo{" +
                "clientType=" + clientType +
                ", clientVersionLength=" + clientVersionLength +
                ", clientVersion='" + clientVersion + '\'' +
                ", serialNumberLength=" + serialNumberLength +
                ", serialNumber='" + serialNumber + '\'' +
                ", serverId=" + serverId +
                ", accountLength=" + accountLength +
                ", account='" + account + '\'' +
                ", passwordLength=" + passwordLength +
                ", password='" + password + '\'' +
                ", remoteIpLength=" + remoteIpLength +
                ", remoteIp='" + remoteIp + '\'' +
                ", macLength=" + macLength +
                ", mac='" + mac + '\'' +
                ", version=" + version +
                '}';
    }

}
