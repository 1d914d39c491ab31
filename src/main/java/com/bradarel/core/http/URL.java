/*
 * Builds the URL strings the client uses to reach a server picked by a server code: web-socket
 * endpoints, preview and conversion-status endpoints, image, thumbnail, stream, download, upload
 * and edit links, and IM web and push endpoints. Most builders read the ConnectInfo for the code
 * through Preferences.Connect, return an empty string when that lookup gives null, and otherwise
 * join protocol, host, an optional port and the web context, mostly through url(ConnectInfo).
 * Several builders append the access token from Preferences.Auth as a query parameter. The class
 * holds no state, so each call reads the stored preferences again.
 */
package com.bradarel.core.http;

import android.content.Context;

import com.bradarel.app.Preferences;
import com.bradarel.model.Settings;
import com.bradarel.utils.SettingsUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class URL {
    /**
     * Percent-encodes one value as UTF-8 for use inside a path or query. URLEncoder uses form
     * encoding, where a space becomes "+", so each "+" is then turned into "%20"; a literal "+" in
     * the input has already become "%2B". For example, "a b+c" becomes "a+b%2Bc" and then
     * "a%20b%2Bc". If encoding throws, the value is returned as it was passed in.
     */
    public static String encode(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
            value = value.replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reverses form encoding, so both "+" and "%20" turn into a space. When decoding throws, for
     * example on a bad "%" escape, the input is returned unchanged.
     */
    public static String decode(String value) {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private static String getWebSocketUri(String serverCode, Context context) {
        ServerInfo server = Preferences.Connect.getServer(serverCode, context);

        if (server == null) {
            return "";
        }

        String protocol;

        if (server.useSSL) {
            protocol = "wss://";
        } else {
            protocol = "ws://";
        }

        if (Preferences.Connect.isUseWebSocket(context)) {
            ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
            if (connect == null) {
                return "";
            }
            return protocol + connect.host;
        }

        String host = server.getProxyAddress().host;

        if (host == null || host.isEmpty()) {
            return "";
        }
        return protocol + serverCode + "." + server.getProxyAddress().host;
    }

    /**
     * The port is appended even when the private overload returns "", so a failed lookup gives
     * just a colon and the port, such as ":443".
     */
    public static String getWebSocketUri(String serverCode, int port, Context context) {
        return getWebSocketUri(serverCode, context) + ":" + port;
    }

    /**
     * When ext_control_url is set, the link is built from ext_url and the setting's own
     * server_code rather than the argument, with no web context. Otherwise the connection's web
     * context sits between ext_url and "/ext/". In both forms the extra text passes through
     * encode(), so spaces become "%20".
     */
    public static String link(String serverCode, Context context, String extend) {
        Settings.Setting setting = Preferences.Connect.getSettings(serverCode, context).setting;
        if (setting.ext_control_url) {
            return setting.ext_url + "/ext/" + setting.server_code + "/" + encode(extend);
        }
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }

        return setting.ext_url + "/" + connect.webContext + "/ext/" + encode(extend);
    }

    public static String getPreviewStatusUrl(String serverCode, String context, Context c) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, c);
        if (connect == null) {
            return "";
        }
        String protocol = connect.protocol;
        String address = connect.host;
        int port = connect.webPort;

        if (address == null || address.isEmpty() || port == 0) {
            return "";
        }
        if (port == 80) {
            return protocol + "://" + address + "/" + context + "/getConvertStatusList";
        } else {
            return protocol + "://" + address + ":" + port + "/" + context + "/getConvertStatusList";
        }
    }

    /**
     * Same host and port rules as the overload above, with requestContext added as the last path
     * segment after "getConvertStatus/". Neither context is encoded.
     */
    public static String getPreviewStatusUrl(String serverCode, String urlContext,
                                             String requestContext, Context c) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, c);
        if (connect == null) {
            return "";
        }
        String protocol = connect.protocol;
        String address = connect.host;
        int port = connect.webPort;

        if (address == null || address.isEmpty() || port == 0) {
            return "";
        }
        if (port == 80) {
            return protocol + "://" + address + "/" + urlContext + "/getConvertStatus/"
                    + requestContext;
        } else {
            return protocol + "://" + address + ":" + port + "/" + urlContext + "/getConvertStatus/"
                    + requestContext;
        }
    }

    public static String getImagePreviewUrl(String serverCode,
                                            Context context,
                                            long fileID,
                                            String version) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }
        // url() ends with "/", so the servlet name is appended directly. The version and the token
        // are added without encoding. If url() returns "" because the host is empty or the port is
        // 0, the result is a relative "image?..." string.
        return url(connect) + "image?fileId=" + fileID
                + "&version=" + version
                + "&access_token="
                + Preferences.Auth.getAccessToken(serverCode, context);
    }

    public static String getThumbnailUrl(String serverCode,
                                         Context context,
                                         long fileId,
                                         int width,
                                         int height) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }
        return url(connect) + "thumbnail?fileId=" + fileId
                + "&width=" + width
                + "&height=" + height
                + "&access_token="
                + Preferences.Auth.getAccessToken(serverCode, context);
    }

    public static String media(String serverCode, Context context, long fileId) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }
        // Same stream endpoint as media(), but the file is named by the talkFileId parameter
        // instead of fileId.
        return url(connect) + "movie/stream?fileId=" + fileId
                + "&access_token="
                + Preferences.Auth.getAccessToken(serverCode, context);
    }

    public static String mediaTalk(String serverCode, Context context, long talkFileId) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }
        return url(connect) + "movie/stream?talkFileId=" + talkFileId
                + "&access_token="
                + Preferences.Auth.getAccessToken(serverCode, context);
    }

    public static String download(String serverCode, Context context, long fileId) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }
        // Unlike the preview and stream builders, the download links carry no access token.
        return url(connect).concat("DownloadServlet?fileId=").concat(String.valueOf(fileId));
    }

    public static String download(String serverCode, Context context, long fileId, long talkId, int downloadType) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }
        return url(connect).concat("DownloadServlet?fileId=").concat(String.valueOf(fileId))
                .concat("&talkId=").concat(String.valueOf(talkId))
                .concat("&type=").concat(String.valueOf(downloadType));
    }

    public static String downloadTalkFile(String serverCode, Context context, long talkFileId) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }
        return url(connect).concat("DownloadServlet?talkFileId=").concat(String.valueOf(talkFileId));
    }

    public static String downloadTalkImage(String serverCode, Context context, long fileId) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }
        return url(connect).concat("TalkImageServlet?fileId=")
                .concat(String.valueOf(fileId));
    }

    public static String upload(String serverCode, Context context) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }
        return url(connect).concat("UploadServlet");
    }

    public static String multiEdit(String serverCode, Context context, long fileId) {
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        if (connect == null) {
            return "";
        }
        return url(connect) + "edit/multiEdit.action?access_token="
                + Preferences.Auth.getAccessToken(serverCode, context)
                + "&fileId=" + fileId + "&type=mobile";
    }

    public static String url(ConnectInfo connect, String relativePath, Object... encodeParam) {
        if (connect == null) {
            return relativePath;
        }
        StringBuilder url = new StringBuilder();
        url.append(connect.protocol).append("://");
        url.append(connect.host);
        if (connect.webPort != 80) {
            url.append(":").append(connect.webPort);
        }
        url.append("/");
        url.append(connect.webContext);

        url.append(relativePath);
        if (encodeParam != null) {
            for (Object p : encodeParam) {
                url.append("/").append(encode(String.valueOf(p)));
            }
        }
        return url.toString();
    }

    public static String url(ConnectInfo connect) {
        if (connect == null) {
            return "";
        }
        String protocol = connect.protocol;
        String address = connect.host;
        int port = connect.webPort;
        String context = connect.webContext;

        if (address == null || address.isEmpty() || port == 0) {
            return "";
        }

        if (port == 80) {
            return protocol + "://" + address + "/" + context + "/";
        } else {
            return protocol + "://" + address + ":" + port + "/" + context + "/";
        }
    }

    public static String getImWebUrl(Context context) {
        // Uses the stored current server code, not one passed by the caller.
        String serverCode = Preferences.Connect.code(context);
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        Settings settings = Preferences.Connect.getSettings(serverCode, context);

        // Without an address list, the configured im_web_url is returned as it is, and the
        // connection is not consulted.
        if (settings.address == null || settings.address.address_list == null) {
            return settings.setting.im_web_url;
        }

        String protocol = connect.protocol;
        String host = connect.host;
        int port;
        int addressPort = settings.address.address_list.local_address.im_web_port;
        int hostnamePort = settings.address.address_list.hostname_address.im_web_port;
        int proxyPort = settings.address.address_list.proxy_address.im_web_port;

        // The connection mode sets the order in which the three ports are tried. Mode 1 tries
        // local, then hostname, then proxy. Modes 2 and 3 try hostname, then local, then proxy.
        // Mode 4 tries proxy, then local, then hostname. The last choice is taken even when it is
        // not positive. Example: mode 2 with hostname port 0 and local port 9000 gives 9000.
        if (connect.mode == 1) {
            port = addressPort > 0 ? addressPort : (hostnamePort > 0 ? hostnamePort : proxyPort);
        } else if (connect.mode == 3 || connect.mode == 2) {
            port = hostnamePort > 0 ? hostnamePort : (addressPort > 0 ? addressPort : proxyPort);
        } else if (connect.mode == 4) {
            port = proxyPort > 0 ? proxyPort : (addressPort > 0 ? addressPort : hostnamePort);
        } else {
            port = 80;
        }
        // The port is always written here, even when it is 80.
        return protocol + "://" + host + ":" + port + "/";
    }

    public static String getImPushUrl(Context context) {
        // Picks the port from im_push_port values by the same mode rules as getImWebUrl.
        String serverCode = Preferences.Connect.code(context);
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        Settings settings = Preferences.Connect.getSettings(serverCode, context);

        if (settings.address == null || settings.address.address_list == null) {
            return settings.setting.im_push_url;
        }

        String host = connect.host;
        int port;
        int addressPort = settings.address.address_list.local_address.im_push_port;
        int hostnamePort = settings.address.address_list.hostname_address.im_push_port;
        int proxyPort = settings.address.address_list.proxy_address.im_push_port;

        if (connect.mode == 1) {
            port = addressPort > 0 ? addressPort : (hostnamePort > 0 ? hostnamePort : proxyPort);
        } else if (connect.mode == 3 || connect.mode == 2) {
            port = hostnamePort > 0 ? hostnamePort : (addressPort > 0 ? addressPort : proxyPort);
        } else if (connect.mode == 4) {
            port = proxyPort > 0 ? proxyPort : (addressPort > 0 ? addressPort : hostnamePort);
        } else {
            port = 80;
        }

        String protocol = connect.protocol;
        String prefix;
        if (protocol.equals("https")) {
            prefix = "wss://";
        } else {
            prefix = "ws://";
        }
        return prefix + host + ":" + port + "/";
    }

    /**
     * 根据 serverCode 动态获取 host 和 webPort
     */
    public static String getPreviewUrl(Context context, String serverCode,
                                       String url, String relativePath) {
        // "" is returned only when both inputs are null; if just one is null, the other is used.
        if (url == null && relativePath == null) return "";

        ServerInfo server = Preferences.Connect.getServer(serverCode, context);
        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);

        // When either lookup fails, the absolute url is returned as given, which is null when only
        // relativePath was supplied.
        if (server == null || connect == null) {
            return url;
        }

        if (url != null && url.length() > 0) {
            ServerInfo.Address localAddress = server.getLocalAddress();
            ServerInfo.Address remoteAddress = server.getRemoteAddress();
            ServerInfo.Address hostnameAddress = server.getHostnameAddress();
            ServerInfo.Address proxyAddress = server.getProxyAddress();

            // A non-short-circuit "|" is used, so every address is tested. An address whose host
            // is null never matches.
            boolean hasMatch = (localAddress != null && localAddress.host != null && url.contains(localAddress.host))
                    | (remoteAddress != null && remoteAddress.host != null && url.contains(remoteAddress.host))
                    | (hostnameAddress != null && hostnameAddress.host != null && url.contains(hostnameAddress.host))
                    | (proxyAddress != null && proxyAddress.host != null && url.contains(proxyAddress.host));

            if (!hasMatch) return url;

            String protocol = url.startsWith("https://") ? "https://" : "http://";
            int offset = url.startsWith("https://") ? 8 : 7;
            String path = url.substring(url.indexOf("/", offset));

            // The port is written even when it is 80, and the scheme comes from the url, not from
            // connect.protocol.
            return protocol + connect.host + ":" + connect.webPort + path;
        }

        // A relative path gets a leading slash if it lacks one, and it uses the connection's
        // protocol.
        String path = relativePath.startsWith("/") ? relativePath : "/" + relativePath;
        return connect.protocol + "://" + connect.host + ":" + connect.webPort + path;
    }

    public static String getPreviewContext(Context context, String serverCode, String url) {
        if (url == null || url.isEmpty()) {
            return "preview";
        }

        ConnectInfo connect = Preferences.Connect.getConnect(serverCode, context);
        String webContext = connect != null ? connect.webContext : null;

        int offset = url.startsWith("https://") ? 8 : 7;
        int start = url.indexOf("/", offset) + 1;
        int end = url.indexOf("/", start);
        if (end < 0) {
            end = url.length();
        }
        String value = url.substring(start, end);

        if (value.equals(webContext)
                || url.contains("only_office.html")
                || url.contains("cx_office.html")
                || url.contains("cadPreview")) {
            return SettingsUtils.getPreviewContext(serverCode, context);
        }
        return value;
    }
}
