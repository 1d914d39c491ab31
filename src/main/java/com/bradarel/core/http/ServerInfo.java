package com.bradarel.core.http;

/**
 * A server of the company's deployment, as the server lists and the bundled res/raw/server
 * properties give it (fields as webservice.ServerBiz). The address strings have the form
 * "host|webPort|filePort|pushPort".
 */
public class ServerInfo {

    public long serverId;
    /** 服务器编码。 */
    public String serverCode;
    /** 服务器名称。 */
    public String serverName;
    /** WEB上下文访问路径。 */
    public String webContext;
    /** 内网访问地址。 */
    public String localString;
    /** 外网访问地址。 */
    public String remoteString;
    /** 域名访问地址。 */
    public String hostnameString;
    /** 外网代理访问地址。 */
    public String proxyString;
    /** 是否已开启SSL。 */
    public boolean useSSL;

    public static class Address {
        public String host;
        public int webPort;
        public int pushPort;
        public int filePort;

        public Address() {
        }

        public Address(String host, int webPort, int pushPort, int filePort) {
            this.host = host;
            this.webPort = webPort;
            this.pushPort = pushPort;
            this.filePort = filePort;
        }
    }

    public Address getLocalAddress() {
        return toAddress(localString);
    }

    public Address getRemoteAddress() {
        return toAddress(remoteString);
    }

    public Address getHostnameAddress() {
        return toAddress(hostnameString);
    }

    public Address getProxyAddress() {
        return toAddress(proxyString);
    }

    /**
     * Parses "host|webPort|filePort|pushPort"; null when the string is empty or malformed.
     */
    static Address toAddress(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String[] args = value.split("\\|");
        try {
            String host = args[0];
            int webPort = Integer.parseInt(args[1].trim());
            int filePort = args.length > 2 ? Integer.parseInt(args[2].trim()) : 0;
            int pushPort = args.length > 3 ? Integer.parseInt(args[3].trim()) : 0;
            return new Address(host, webPort, pushPort, filePort);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
