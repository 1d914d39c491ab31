/*
 * Holds one server's identity, display name, web context path, four connection strings and an SSL
 * flag as plain mutable fields behind getters and setters, with no validation. toAddress does not
 * read any of these fields. It parses whatever string the caller passes into a ServerInfo.Address.
 */
package com.bradarel.webservice;

/**
 * 服务器信息。
 */
public final class ServerBiz {

    /**
     * Numeric id; stays 0 until setServerId is called.
     */
    private int serverId;

    /**
     * 服务器编码。
     */
    private String serverCode;

    /**
     * 服务器名称。
     */
    private String serverName;

    /**
     * WEB上下文访问路径。
     */
    private String webContext;

    /**
     * 内网访问地址。
     */
    private String localString;

    /**
     * 外网访问地址。
     */
    private String remoteString;

    /**
     * 域名访问地址。
     */
    private String hostnameString;

    /**
     * 外网代理访问地址。
     */
    private String proxyString;

    /**
     * 是否已开启SSL。
     */
    private boolean useSSL;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int id) {
        serverId = id;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getWebContext() {
        return webContext;
    }

    public void setWebContext(String webContext) {
        this.webContext = webContext;
    }

    public String getLocalString() {
        return localString;
    }

    public void setLocalString(String localString) {
        this.localString = localString;
    }

    public String getRemoteString() {
        return remoteString;
    }

    public void setRemoteString(String remoteString) {
        this.remoteString = remoteString;
    }

    public String getHostnameString() {
        return hostnameString;
    }

    public void setHostnameString(String hostnameString) {
        this.hostnameString = hostnameString;
    }

    public String getProxyString() {
        return proxyString;
    }

    public void setProxyString(String proxyString) {
        this.proxyString = proxyString;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    /**
     * 解析 "host|webPort|filePort|pushPort" 格式的地址字符串。
     */
    public ServerInfo.Address toAddress(String useString) {
        // A null or zero-length input yields a no-arg Address instead of throwing, so callers can
        // pass an unset connection string directly.
        if (null == useString || 0 == useString.length()) {
            return new ServerInfo.Address();
        }
        // The pipe must be escaped because split takes a regex. Trailing empty segments are
        // dropped, so "h|1|2|" gives three elements and args[3] throws
        // ArrayIndexOutOfBoundsException. Segments after the fourth are ignored.
        String[] args = useString.split("\\|");

        String hostname = args[0];
        // Each parseInt throws NumberFormatException on text, an empty segment or surrounding
        // spaces, such as " 80".
        int webPort = Integer.parseInt(args[1]);
        int filePort = Integer.parseInt(args[2]);
        int pushPort = Integer.parseInt(args[3]);

        // For "host|80|81|82", webPort is 80, filePort 81 and pushPort 82. The constructor
        // receives (host, 80, 82, 81), with the push port third and the file port fourth.
        return new ServerInfo.Address(hostname, webPort, pushPort, filePort);
    }
}
