package com.bradarel.webservice;

import android.content.Context;

import com.bradarel.preferences.Servers;

public class ConnectInfo {

    /** 服务器ID */
    public int serverId;
    /** Code代码 */
    public String code;
    /** 连接模式 */
    public int mode;
    /** Http协议 */
    public String protocol;
    /** WebContext */
    public String webContext;
    /** 连接地址 */
    public String host;
    /** Web端口 */
    public int webPort;
    /** Push端口 */
    public int pushPort;
    /** File端口 */
    public int filePort;

    public ConnectInfo() {
    }

    @SuppressWarnings("SameParameterValue")
    public ConnectInfo(ServerInfo server, NetWorkValidator.Mode mode) {
        this.serverId = server.getServerId();
        this.code = server.getServerCode();
        this.protocol = server.isUseSSL() ? "https" : "http";
        this.webContext = server.getWebContext();

        if (mode == NetWorkValidator.Mode.mode_ip_internal) {
            this.host = server.getLocal().getHost();
            this.webPort = server.getLocal().getWebPort();
            this.pushPort = server.getLocal().getPushPort();
            this.filePort = server.getLocal().getFilePort();
            this.mode = 1;
        } else if (mode == NetWorkValidator.Mode.mode_ip_remote) {
            this.host = server.getRemote().getHost();
            this.webPort = server.getRemote().getWebPort();
            this.pushPort = server.getRemote().getPushPort();
            this.filePort = server.getRemote().getFilePort();
            this.mode = 3;
        } else if (mode == NetWorkValidator.Mode.mode_domain) {
            this.host = server.getHost().getHost();
            this.webPort = server.getHost().getWebPort();
            this.pushPort = server.getHost().getPushPort();
            this.filePort = server.getHost().getFilePort();
            this.mode = 2;
        } else if (mode == NetWorkValidator.Mode.mode_proxy) {
            this.host = server.getServerCode() + "." + server.getProxy().getHost();
            this.webPort = server.getProxy().getWebPort();
            this.pushPort = server.getProxy().getPushPort();
            this.filePort = server.getProxy().getFilePort();
            this.mode = 4;
        } else {
            // 默认直接连接
            this.host = server.getLocal().getHost();
            this.webPort = server.getLocal().getWebPort();
            this.pushPort = server.getLocal().getPushPort();
            this.filePort = server.getLocal().getFilePort();
            this.mode = 0;
        }
    }

    public boolean main(Context context) {
        String _code = Servers.code(context);
        return code.equals(_code);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean proxy() {
        return mode == 4;
    }
}
