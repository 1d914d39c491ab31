package com.bradarel.model;

/**
 * One document server of the oldest generation (cache.ServerConfig, utils.HostUtils): its code, name, web context and the local, host-name and remote addresses with their web, push and file ports. webservice.ServerInfo extends it with the middle generation's address strings.
 */
public class ServerInfo implements java.io.Serializable {
    private int serverId;
    private String serverCode;
    private String serverName;
    private String webContext;
    private String localIp;
    private String hostname;
    private String remoteIp;
    private int webPort;
    private int pushPort;
    private int filePort;
    private int pushPortWs;
    private int filePortWs;

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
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

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public int getWebPort() {
        return webPort;
    }

    public void setWebPort(int webPort) {
        this.webPort = webPort;
    }

    public int getPushPort() {
        return pushPort;
    }

    public void setPushPort(int pushPort) {
        this.pushPort = pushPort;
    }

    public int getFilePort() {
        return filePort;
    }

    public void setFilePort(int filePort) {
        this.filePort = filePort;
    }

    public int getPushPortWs() {
        return pushPortWs;
    }

    public void setPushPortWs(int pushPortWs) {
        this.pushPortWs = pushPortWs;
    }

    public int getFilePortWs() {
        return filePortWs;
    }

    public void setFilePortWs(int filePortWs) {
        this.filePortWs = filePortWs;
    }
}
