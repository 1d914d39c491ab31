/*
 * Turns a ServerInfo and the network mode chosen for it into one concrete endpoint with a code,
 * scheme, host, ports and a numeric mode. Initializer builds one per probed server, saves the
 * list, and builds request URLs from it. The mode number then answers whether the server was
 * reached and whether it goes through the proxy.
 */
package com.bradarel.core.http;

import android.content.Context;

import com.bradarel.app.Preferences;

public class ConnectInfo {

    public String code;
    public String protocol;
    public String host;
    public long serverId;
    public String webContext;
    public int webPort;
    public int pushPort;
    public int filePort;
    /**
     * Numeric form of the chosen mode: 1 internal IP, 2 domain, 3 remote IP, 4 proxy, and 0 when
     * none of these matched.
     */
    public int mode;

    public ConnectInfo() {
    }

    /**
     * Copies the address fields from whichever ServerInfo address matches the mode; the scheme
     * depends only on useSSL.
     */
    public ConnectInfo(ServerInfo server, NetWorkValidator.Mode mode) {
        this.serverId = server.serverId;
        this.code = server.serverCode;
        this.protocol = server.useSSL ? "https" : "http";
        this.webContext = server.webContext;

        if (mode == NetWorkValidator.Mode.mode_ip_internal) {
            ServerInfo.Address address = server.getLocalAddress();
            this.host = address.host;
            this.webPort = address.webPort;
            this.pushPort = address.pushPort;
            this.filePort = address.filePort;
            this.mode = 1;
        } else if (mode == NetWorkValidator.Mode.mode_ip_remote) {
            ServerInfo.Address address = server.getRemoteAddress();
            this.host = address.host;
            this.webPort = address.webPort;
            this.pushPort = address.pushPort;
            this.filePort = address.filePort;
            this.mode = 3;
        } else if (mode == NetWorkValidator.Mode.mode_domain) {
            ServerInfo.Address address = server.getHostnameAddress();
            this.host = address.host;
            this.webPort = address.webPort;
            this.pushPort = address.pushPort;
            this.filePort = address.filePort;
            this.mode = 2;
        } else if (mode == NetWorkValidator.Mode.mode_proxy) {
            ServerInfo.Address address = server.getProxyAddress();
            // Proxy hosts are addressed per server: code X and proxy host H give host X.H.
            this.host = server.serverCode + "." + address.host;
            this.webPort = address.webPort;
            this.pushPort = address.pushPort;
            this.filePort = address.filePort;
            this.mode = 4;
        } else {
            ServerInfo.Address address = server.getLocalAddress();
            this.host = address.host;
            this.webPort = address.webPort;
            this.pushPort = address.pushPort;
            this.filePort = address.filePort;
            this.mode = 0;
        }
    }

    /**
     * True when this endpoint's code equals the code saved in preferences, which marks it as the
     * main server.
     */
    public boolean isMain(Context context) {
        String code = Preferences.Connect.code(context);
        return this.code.equals(code);
    }

    public boolean isProxy() {
        return mode == 4;
    }

    public boolean isConnected() {
        return mode != 0;
    }
}
