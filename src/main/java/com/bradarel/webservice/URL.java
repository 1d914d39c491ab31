package com.bradarel.webservice;

import android.content.Context;

import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;

import java.net.URLEncoder;

/**
 * Builds the middle generation's server URLs from a webservice.ConnectInfo, or from the stored
 * connection (preferences.Servers) of a server code. Like core.http.URL, the builders give "" when
 * no connection is stored.
 */
public class URL {

    /** URL-encodes a value for a path segment or query ("a b" gives "a%20b"); unchanged if encoding fails. */
    public static String encode(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /** "protocol://host[:port]/context/", or "" with no connection, host or port. */
    public static String url(ConnectInfo connect) {
        if (connect == null || connect.host == null || connect.host.isEmpty() || connect.webPort == 0) {
            return "";
        }
        if (connect.webPort == 80) {
            return connect.protocol + "://" + connect.host + "/" + connect.webContext + "/";
        }
        return connect.protocol + "://" + connect.host + ":" + connect.webPort + "/" + connect.webContext + "/";
    }

    /**
     * "protocol://host[:port]/context" + relativePath, then each parameter encoded as a path
     * segment of its own; with no connection only the relative path.
     */
    public static String url(ConnectInfo connect, String relativePath, Object... encodeParam) {
        if (connect == null) {
            return relativePath;
        }
        StringBuilder url = new StringBuilder();
        url.append(connect.protocol).append("://").append(connect.host);
        if (connect.webPort != 80) {
            url.append(":").append(connect.webPort);
        }
        url.append("/").append(connect.webContext).append(relativePath);
        if (encodeParam != null) {
            for (Object p : encodeParam) {
                url.append("/").append(encode(String.valueOf(p)));
            }
        }
        return url.toString();
    }

    private static String token(String serverCode, Context context) {
        return "&access_token=" + AuthorizationConfig.accessToken(serverCode, context);
    }

    /** The server group list of a server. */
    public static String makeServerList(String serverCode, Context context) {
        ConnectInfo connect = Servers.getConnect(serverCode, context);
        if (connect == null) return "";
        return url(connect, WebInterface.Organization.GET_SERVER_LIST);
    }

    /** The web-socket address of a server's proxy at the given port, "" when the server has no proxy. */
    public static String proxy(String serverCode, int port, Context context) {
        String host = proxyHost(serverCode, context);
        if (host == null) return "";
        ServerInfo server = Servers.getServer(serverCode, context);
        return (server.isUseSSL() ? "wss://" : "ws://") + host + ":" + port;
    }

    public static String makeProxyWS(String serverCode, int port, Context context) {
        return proxy(serverCode, port, context);
    }

    /** "<server code>.<proxy host>" of a server, or null when it has no proxy. */
    static String proxyHost(String serverCode, Context context) {
        ServerInfo server = Servers.getServer(serverCode, context);
        if (server == null) return null;
        ServerInfo.Address proxy = server.getProxy();
        if (proxy == null || proxy.getHost() == null || proxy.getHost().isEmpty()) return null;
        return serverCode + "." + proxy.getHost();
    }

    public static String makePreviewImage(ConnectInfo connect, long fileId, String version, int type,
                                          int width, int height) {
        if (connect == null) return "";
        return url(connect) + "image?fileId=" + fileId + "&version=" + version + "&type=" + type
                + "&width=" + width + "&height=" + height;
    }

    public static String image(String serverCode, Context context, long fileId, String version) {
        ConnectInfo connect = Servers.getConnect(serverCode, context);
        if (connect == null) return "";
        return url(connect) + "image?fileId=" + fileId + "&version=" + version + token(serverCode, context);
    }

    public static String thumbnail(String serverCode, Context context, long fileId, int width, int height) {
        ConnectInfo connect = Servers.getConnect(serverCode, context);
        if (connect == null) return "";
        return url(connect) + "thumbnail?fileId=" + fileId + "&width=" + width + "&height=" + height
                + token(serverCode, context);
    }

    public static String media(String serverCode, Context context, long fileId) {
        ConnectInfo connect = Servers.getConnect(serverCode, context);
        if (connect == null) return "";
        return url(connect) + "movie/stream?fileId=" + fileId + token(serverCode, context);
    }

    public static String mediaTalk(String serverCode, Context context, long talkFileId) {
        ConnectInfo connect = Servers.getConnect(serverCode, context);
        if (connect == null) return "";
        return url(connect) + "movie/stream?talkFileId=" + talkFileId + token(serverCode, context);
    }

    public static String download(String serverCode, Context context, long fileId, long talkId, int downloadType) {
        ConnectInfo connect = Servers.getConnect(serverCode, context);
        if (connect == null) return "";
        return url(connect) + "DownloadServlet?fileId=" + fileId + "&talkId=" + talkId + "&type=" + downloadType;
    }

    public static String downloadTalkFile(String serverCode, Context context, long talkFileId) {
        ConnectInfo connect = Servers.getConnect(serverCode, context);
        if (connect == null) return "";
        return url(connect) + "DownloadServlet?talkFileId=" + talkFileId;
    }

    public static String downloadTalkImage(String serverCode, Context context, long fileId) {
        ConnectInfo connect = Servers.getConnect(serverCode, context);
        if (connect == null) return "";
        return url(connect) + "TalkImageServlet?fileId=" + fileId;
    }

    public static String upload(String serverCode, Context context) {
        ConnectInfo connect = Servers.getConnect(serverCode, context);
        if (connect == null) return "";
        return url(connect) + "UploadServlet";
    }
}
