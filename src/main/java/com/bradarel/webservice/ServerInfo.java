package com.bradarel.webservice;

/**
 * One document server of the middle generation (preferences.Servers, config.ServerManager). It is
 * model.ServerInfo with its local, host-name, remote and proxy addresses as Address objects (built
 * from webservice.ServerBiz's address strings) and the useSSL flag; the flat address getters read
 * those addresses.
 */
public class ServerInfo extends com.bradarel.model.ServerInfo {
    private Address local;
    private Address host;
    private Address remote;
    private Address proxy;
    private boolean useSSL;

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public Address getLocal() {
        return local;
    }

    public void setLocal(Address local) {
        this.local = local;
    }

    public Address getHost() {
        return host;
    }

    public void setHost(Address host) {
        this.host = host;
    }

    public Address getRemote() {
        return remote;
    }

    public void setRemote(Address remote) {
        this.remote = remote;
    }

    public Address getProxy() {
        return proxy;
    }

    public void setProxy(Address proxy) {
        this.proxy = proxy;
    }

    @Override
    public String getLocalIp() {
        return local == null ? super.getLocalIp() : local.getHost();
    }

    @Override
    public String getHostname() {
        return host == null ? super.getHostname() : host.getHost();
    }

    @Override
    public String getRemoteIp() {
        return remote == null ? super.getRemoteIp() : remote.getHost();
    }

    @Override
    public int getFilePort() {
        return local == null ? super.getFilePort() : local.getFilePort();
    }

    /** The proxy address carries the web-socket ports. */
    @Override
    public int getFilePortWs() {
        return proxy == null ? super.getFilePortWs() : proxy.getFilePort();
    }

    /** A host with its web, push and file ports. */
    public static class Address {
        private String host = "";
        private int webPort;
        private int pushPort;
        private int filePort;

        public Address() {
        }

        public Address(String host, int webPort, int pushPort, int filePort) {
            this.host = host;
            this.webPort = webPort;
            this.pushPort = pushPort;
            this.filePort = filePort;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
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

        public int getFilePort() {
            return filePort;
        }
    }
}
