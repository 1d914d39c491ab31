/*
 * Describes one server's chosen connection route: its id, code, protocol, web context, host, and
 * the web, push and file ports of the route that was picked. Two constructors fill it from a
 * ServerInfo. One takes a webservice.NetWorkValidator.Mode and reads the address block that
 * matches that mode. The other takes a service.NetWorkValidator.MODE and takes its ports from the
 * server itself. Both store the route in the int mode field (0 when no listed route applies, 1
 * local, 2 host name, 3 remote, 4 proxy), which proxy() and Initializer test.
 */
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
    /** Whether this is the main server (the selected server group). */
    public boolean main;
    /** Whether a route to the server answered. */
    public boolean connect;

    public ConnectInfo() {
    }

    @SuppressWarnings("SameParameterValue")
    public ConnectInfo(ServerInfo server, NetWorkValidator.Mode mode) {
        this.serverId = server.getServerId();
        this.code = server.getServerCode();
        // Protocol follows the server's SSL flag here, while the other constructor always uses
        // http.
        this.protocol = server.isUseSSL() ? "https" : "http";
        this.webContext = server.getWebContext();

        // Each branch copies all four values from a single address block, so the host and the
        // ports always belong to the same route.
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
            // The proxy host puts the server code in front as a subdomain, e.g. code abc and proxy
            // host px give abc.px.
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
            // The fallback keeps the local address but sets mode 0, which
            // Initializer.ValidatorTask.isConnected reads as not connected.
            this.mode = 0;
        }
    }

    /**
     * The connection found by service.NetWorkValidator.connect: the address of the route that
     * answered (mode NONE: none did, and the local address is kept).
     */
    public ConnectInfo(ServerInfo server, com.bradarel.service.NetWorkValidator.MODE mode, boolean isMain,
                       Context context) {
        this.serverId = server.getServerId();
        this.code = server.getServerCode();
        this.protocol = "http";
        this.webContext = server.getWebContext();
        // Ports start from the server's own values; only the PROXY case replaces the push and file
        // ports with their Ws variants.
        this.webPort = server.getWebPort();
        this.pushPort = server.getPushPort();
        this.filePort = server.getFilePort();
        this.main = isMain;
        // connect is false only for MODE.NONE, which also falls to the default branch below,
        // leaving mode 0 and the local IP.
        this.connect = mode != com.bradarel.service.NetWorkValidator.MODE.NONE;
        switch (mode) {
            case HOST:
                this.host = server.getHostname();
                this.mode = 2;
                break;
            case REMOTE:
                this.host = server.getRemoteIp();
                this.mode = 3;
                break;
            case PROXY:
                // The proxy host is built by URL.proxyHost from the server code and context rather
                // than read from a stored address.
                this.host = URL.proxyHost(server.getServerCode(), context);
                this.pushPort = server.getPushPortWs();
                this.filePort = server.getFilePortWs();
                this.mode = 4;
                break;
            case LOCALE:
                this.host = server.getLocalIp();
                this.mode = 1;
                break;
            default:
                this.host = server.getLocalIp();
                this.mode = 0;
        }
    }

    public String getCode() {
        return code;
    }

    public int getServerId() {
        return serverId;
    }

    public String getHost() {
        return host;
    }

    public int getWebPort() {
        return webPort;
    }

    public String getWebContext() {
        return webContext;
    }

    public boolean isMain() {
        return main;
    }

    public boolean isConnect() {
        return connect;
    }

    /**
     * Unlike the main field fixed at construction, this compares code with the code Servers holds
     * now, so the answer can change later.
     */
    public boolean main(Context context) {
        String _code = Servers.code(context);
        return code.equals(_code);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean proxy() {
        // True only for mode 4, the proxy route.
        return mode == 4;
    }
}
