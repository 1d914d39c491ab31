/*
 * Builds OkHttp clients and Retrofit instances for the app's services, and runs two network
 * probes. Every factory method calls ssl on https URLs, may add an interceptor, and sets a base
 * URL; all except upload also set the shared callback executor. create and login turn a
 * ConnectInfo into a URL and return a service whose calls pass through OnRequestInterceptor, which
 * adds cookie and bearer headers, retries on a refreshed host when a call throws, and resends once
 * after re-authentication. OnProgressInterceptor does similar header work for transfers and wraps
 * bodies with a progress callback.
 */
package com.bradarel.retrofit;

import android.content.Context;

import com.bradarel.log.Log;
import com.bradarel.log.Logger;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.WebViewUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Initializer;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.KeepAliveLogin;
import com.bradarel.webservice.NetWorkValidator;
import com.bradarel.webservice.URL;

import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class Retrofit {
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";

    /**
     * Used only by download and the progress variant of get: 30 s to connect, 60 s between reads.
     */
    private static final int _timeout_connect = 30000; // 连接超时
    private static final int _timeout_read = 60000;    // 读取超时

    /**
     * With a certificate stream, the context trusts only that one certificate, through a key store
     * built by keyStore; with null, passing null trust managers makes the context use the platform
     * defaults. Any exception yields null, and ssl then leaves the builder's TLS settings
     * unchanged.
     */
    private static SSLSocketFactory buildSSLSocketFactory(InputStream certificate) {
        try {
            if (certificate != null) {
                KeyStore keyStore = keyStore(certificate);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                return sslContext.getSocketFactory();
            } else {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                return sslContext.getSocketFactory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * OkHttp's sslSocketFactory(factory, manager) needs the trust manager that matches the
     * factory, so the first X509TrustManager of the platform default factory is returned.
     * Initialising with a null KeyStore selects the system store; null is returned if no such
     * manager exists or setup fails.
     */
    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (javax.net.ssl.TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * load(null, null) creates an empty in-memory store, which must happen before any entry is
     * added; the store then holds one trusted entry under the alias "ca".
     */
    private static KeyStore keyStore(InputStream certificate) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate(certificate));
            return keyStore;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Certificate certificate(InputStream certificate) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(certificate);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String host(String url) {
        int index = 0;
        if (url.startsWith(HTTP)) {
            index = HTTP.length();
        } else if (url.startsWith(HTTPS)) {
            index = HTTPS.length();
        }
        int slash = url.indexOf("/", index);
        return slash < 0 ? url + "/" : url.substring(0, slash + 1);
    }

    public static String accessToken(String token) {
        return "Bearer" + " " + token;
    }

    /**
     * Reads the "_aegis_cas" cookie from the WebView store and formats it as a Cookie header pair;
     * null means no cookie, and both interceptors then send no Cookie header.
     */
    public static String mi_cas(Context context) {
        String cookie = WebViewUtils.queryCookie(context, "_aegis_cas");
        return cookie == null ? null : "_aegis_cas=" + cookie;
    }

    /**
     * Strings that Json.check accepts are sent as application/json and other strings as
     * text/plain. Any non-String object is serialised with Json.toJson and always sent as JSON.
     */
    public static RequestBody body(Object object) {
        Log.i(Retrofit.class.getName(), String.valueOf(object));
        if (object instanceof String) {
            String string = String.valueOf(object);
            if (Json.check(string)) {
                return RequestBody.create(MediaType.parse("application/json"), string);
            } else {
                return RequestBody.create(MediaType.parse("text/plain"), string);
            }
        } else {
            return RequestBody.create(MediaType.parse("application/json"), Json.toJson(object));
        }
    }

    /**
     * Only https URLs get an explicit socket factory. Both the factory and the trust manager must
     * be non-null, otherwise the builder keeps OkHttp's defaults.
     */
    private static void ssl(String url, OkHttpClient.Builder builder) {
        if (url.startsWith(HTTPS)) {
            SSLSocketFactory socketFactory = buildSSLSocketFactory(null);
            X509TrustManager trustManager = defaultTrustManager();
            if (socketFactory != null && trustManager != null) {
                builder.sslSocketFactory(socketFactory, trustManager);
            }
        }
    }

    /**
     * 获取服务验证器.
     * @param url 服务Url.
     * @return 返回Retrofit.
     */
    public static retrofit2.Retrofit validator(String url) {
        // The URL is used unchanged as the base URL, so it must end in "/" or Retrofit rejects it;
        // host() is not applied here. Timeouts are 5 s, shorter than those of download.
        OkHttpClient.Builder building = new OkHttpClient.Builder();
        ssl(url, building);
        building.connectTimeout(5000, TimeUnit.MILLISECONDS);
        building.readTimeout(5000, TimeUnit.MILLISECONDS);

        retrofit2.Retrofit.Builder builder = new retrofit2.Retrofit.Builder();
        builder.baseUrl(url);
        builder.client(building.build());
        builder.callbackExecutor(com.bradarel.core.http.retrofit.Retrofit.callbackExecutor());
        return builder.build();
    }

    /**
     * Probes v.url with a plain GET and returns v.mode only on HTTP 200. An empty or null URL, any
     * other status, or any exception (including a timeout of 1 s to connect or 2 s to read) gives
     * mode_none. Each outcome is logged, and also written through Logger when DEBUG_WRITE is set.
     */
    public static NetWorkValidator.Mode validator(NetWorkValidator.V v, String confEnv, Context context) {
        if (v.url == null || v.url.isEmpty()) {
            return NetWorkValidator.Mode.mode_none;
        }
        try {
            OkHttpClient.Builder building = new OkHttpClient.Builder();
            ssl(v.url, building);
            building.connectTimeout(1000L, TimeUnit.MILLISECONDS);
            building.readTimeout(2000L, TimeUnit.MILLISECONDS);

            Request request = new Request.Builder().url(v.url).build();
            // execute() blocks, so this method must be called off the Android main thread.
            okhttp3.Response response = building.build().newCall(request).execute();
            if (response.code() == 200) {
                String log = "network validator code " + confEnv + " mode " + v.mode + " success connect " + v.url;
                Log.v(Retrofit.class.getName(), log);
                if (Log.DEBUG_WRITE) {
                    Logger.instance(context).initialize(log);
                }
                return v.mode;
            } else {
                String log = "network validator code " + confEnv + " mode " + v.mode + " fail connect " + v.url;
                Log.w(Retrofit.class.getName(), log);
                if (Log.DEBUG_WRITE) {
                    Logger.instance(context).initialize(log);
                }
            }
        } catch (Exception e) {
            String log = "network validator code " + confEnv + " mode " + v.mode + " fail connect " + v.url + "\n" + Log.get(e);
            Log.w(Retrofit.class.getName(), log);
            if (Log.DEBUG_WRITE) {
                Logger.instance(context).initialize(log);
            }
        }
        return NetWorkValidator.Mode.mode_none;
    }

    /**
     * Saves a "MAC remoteIP dns" string through Servers.mac_ip_dns, taking the MAC from eth1 if
     * present, else from wlan0. Any exception, including a parse failure on either page, skips the
     * save and is only logged.
     */
    public static void loadMacAndRemoteIp(Context context) {
        try {
            StringBuilder info = new StringBuilder();
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface != null && networkInterface.getHardwareAddress() != null) {
                StringBuilder builder = new StringBuilder();
                byte[] bytes = networkInterface.getHardwareAddress();
                // Each byte becomes two uppercase hex digits and a colon, and the last colon is
                // removed below. Example: bytes 0x0A, 0xFF give "0A:FF:" and then "0A:FF".
                for (byte b : bytes) {
                    builder.append(String.format("%02X:", b));
                }
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                info.append(builder);
            } else {
                // Placeholder MAC when neither interface exists or it reports no hardware address.
                info.append("00:00:00:00:00:00");
            }

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(1000L, TimeUnit.MILLISECONDS);
            builder.readTimeout(1000L, TimeUnit.MILLISECONDS);
            // The first page only embeds the address of a second page inside a src attribute; the
            // second page holds the actual IP and DNS lines.
            Request req = new Request.Builder().url("http://nstool.netease.com/").build();
            okhttp3.Response res = builder.build().newCall(req).execute();
            if (res.code() == 200) {
                ResponseBody body = res.body();
                if (body != null) {
                    String string = body.string();
                    int i = string.indexOf("src") + 5;
                    String url = string.substring(i, string.indexOf("'", i));

                    req = new Request.Builder().url(url).build();
                    res = builder.build().newCall(req).execute();
                    if (res.code() == 200) {
                        body = res.body();
                        if (body != null) {
                            // The second page is split on "<br>". The second token of the second
                            // line is taken as the remote IP and the second token of the third
                            // line as the DNS address, each after splitting on a space.
                            String[] split = body.string().split("<br>");

                            String remote = split[1].split(" ")[1];

                            String dns = split[2].split(" ")[1];

                            info.append(" ");
                            info.append(remote);
                            info.append(" ");
                            info.append(dns);
                        }
                    }
                }
            }

            // If either request is not 200 or has no body, info holds only the MAC, and that is
            // still saved.
            String log = "load mac ip dns " + info;
            Log.v(Retrofit.class.getName(), log);
            Servers.mac_ip_dns(info.toString(), context);
        } catch (Exception e) {
            Log.w(Retrofit.class.getName(), Log.get(e));
        }
    }

    /**
     * The base URL is cut to the host, so service methods must give the full path themselves. The
     * interceptor is built without a code, so it adds the cookie but never an Authorization header
     * and never retries on another host.
     */
    public static retrofit2.Retrofit download(Context context, String url, ProgressCallback callback) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ssl(url, builder);
        builder.addInterceptor(new OnProgressInterceptor(callback, context));
        builder.connectTimeout(_timeout_connect, TimeUnit.MILLISECONDS);
        builder.readTimeout(_timeout_read, TimeUnit.MILLISECONDS);
        url = host(url);

        retrofit2.Retrofit.Builder building = new retrofit2.Retrofit.Builder();
        building.baseUrl(url);
        building.client(builder.build());
        building.callbackExecutor(com.bradarel.core.http.retrofit.Retrofit.callbackExecutor());
        return building.build();
    }

    /**
     * The interceptor has no callback and no code, so it only forces identity encoding and adds
     * the cookie. OkHttp's default timeouts apply, and no callback executor is set, so Retrofit's
     * platform default is used.
     */
    public static retrofit2.Retrofit upload(Context context, String url) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ssl(url, builder);
        builder.addInterceptor(new OnProgressInterceptor(context));
        url = host(url);

        retrofit2.Retrofit.Builder building = new retrofit2.Retrofit.Builder();
        building.baseUrl(url);
        building.client(builder.build());
        return building.build();
    }

    /**
     * No interceptor is added; the URL must already end in "/".
     */
    public static retrofit2.Retrofit get(String url) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ssl(url, builder);

        retrofit2.Retrofit.Builder building = new retrofit2.Retrofit.Builder();
        building.baseUrl(url);
        building.client(builder.build());
        building.callbackExecutor(com.bradarel.core.http.retrofit.Retrofit.callbackExecutor());
        return building.build();
    }

    /**
     * token controls two things in the interceptor: whether a stored bearer token is attached, and
     * whether a body that Json.invalid rejects counts as an auth failure.
     */
    public static retrofit2.Retrofit get(String url, String code, Context context, boolean token) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ssl(url, builder);
        builder.addInterceptor(new OnRequestInterceptor(code, context, token));

        retrofit2.Retrofit.Builder building = new retrofit2.Retrofit.Builder();
        building.baseUrl(url);
        building.client(builder.build());
        building.callbackExecutor(com.bradarel.core.http.retrofit.Retrofit.callbackExecutor());
        return building.build();
    }

    /**
     * Because a code is given, the interceptor adds the stored bearer token and falls back to a
     * refreshed host; the long transfer timeouts apply here too.
     */
    public static retrofit2.Retrofit get(String url, String code, Context context, ProgressCallback callback) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ssl(url, builder);
        builder.addInterceptor(new OnProgressInterceptor(callback, code, context));
        builder.connectTimeout(_timeout_connect, TimeUnit.MILLISECONDS);
        builder.readTimeout(_timeout_read, TimeUnit.MILLISECONDS);

        retrofit2.Retrofit.Builder building = new retrofit2.Retrofit.Builder();
        building.baseUrl(url);
        building.client(builder.build());
        building.callbackExecutor(com.bradarel.core.http.retrofit.Retrofit.callbackExecutor());
        return building.build();
    }

    /**
     * 获取登录请求.
     *
     * @param info    连接信息.
     * @param service 类型.
     * @return 返回Service.
     */
    public static <T> T login(ConnectInfo info, Class<T> service, Context context) {
        // token is false, so no Authorization header is attached and only a 401 response triggers
        // re-authentication. Returns null when URL.url gives an empty string.
        String url = URL.url(info);
        if (url.isEmpty()) {
            return null;
        }

        return get(url, info.code, context, false).create(service);
    }

    /**
     * 获取服务请求.
     *
     * @param code    环境码.
     * @param service 类型.
     * @return 返回Service.
     */
    public static <T> T create(String code, Class<T> service, Context context) {
        // Returns null when the environment code has no stored ConnectInfo or it yields an empty
        // URL, so callers must check for null before use.
        ConnectInfo info = Servers.getConnect(code, context);
        if (info == null) {
            return null;
        }

        String url = URL.url(info);
        if (url.isEmpty()) {
            return null;
        }

        return get(url, code, context, true).create(service);
    }

    /**
     * 获取服务请求.
     *
     * @param code    环境码.
     * @param service 类型.
     * @return 返回Service.
     */
    public static <T> T create(String code, Class<T> service, Context context, ProgressCallback callback) {
        // Same null rules as the other create; requests go through OnProgressInterceptor with this
        // code, so they carry the bearer token but are never re-authenticated.
        ConnectInfo info = Servers.getConnect(code, context);
        if (info == null) {
            return null;
        }

        String url = URL.url(info);
        if (url.isEmpty()) {
            return null;
        }

        return get(url, code, context, callback).create(service);
    }

    private static class TrustManager implements X509TrustManager {
        private static final X509Certificate[] _acceptedIssuers = new X509Certificate[]{};

        @Override
        public void checkClientTrusted(X509Certificate[] certificates, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certificates, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return _acceptedIssuers;
        }
    }

    private static class HostnameVerifier implements javax.net.ssl.HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true; // 返回不验证.
        }
    }

    /**
     * Request interceptor built per client, holding the environment code that selects the stored
     * token and server entry.
     */
    private static class OnRequestInterceptor implements Interceptor {
        static final String header_cookie = "Cookie";
        static final String header_authorization = "Authorization";

        String code;
        Context context;
        // 是否请求时设置accessToken.
        boolean token;

        OnRequestInterceptor(String code, Context context, boolean token) {
            this.code = code;
            this.context = context;
            this.token = token;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request.Builder requestBuilder = chain.request().newBuilder();
            String cookie = Retrofit.mi_cas(context);
            if (cookie != null) {
                requestBuilder.header(header_cookie, cookie);
            }
            if (token) {
                String accessToken = AuthorizationConfig.accessToken(code, context);
                if (accessToken != null) {
                    requestBuilder.header(header_authorization, Retrofit.accessToken(accessToken));
                }
            }

            Request request = requestBuilder.build();
            // proceed turns any exception into null. Initializer.execute is then expected to
            // refresh server settings; if it returns false or no host is found, an IOException
            // makes Retrofit report a failure.
            okhttp3.Response response = proceed(chain, request);
            if (response == null) {
                if (!Initializer.execute(context)) {
                    throw new IOException();
                }

                ConnectInfo info = Servers.getConnect(code, context);
                String host = "";
                if (info != null) {
                    host = info.host;
                }
                if (host.isEmpty()) {
                    throw new IOException();
                }

                response = chain.proceed(requestBuilder.url(request.url().newBuilder().host(host).build()).build());
            }

            // Reading the body consumes it, which is why the success branch must attach a fresh
            // body built from this string.
            String string = string(response);
            // With token true, a body that Json.invalid rejects is treated like a 401. Only one
            // resend is made, and its response is returned as is, even if it fails again.
            if ((token && Json.invalid(string)) || response.code() == 401) {
                // With OAuth login, the cookie is read again from the WebView store. Otherwise
                // KeepAliveLogin supplies a new token, and null from it ends the call with an
                // IOException.
                if (SettingsUtils.isOAuthLogin(context)) {
                    cookie = Retrofit.mi_cas(context);
                    if (cookie != null) {
                        requestBuilder.header(header_cookie, cookie);
                    }
                } else {
                    String newToken = KeepAliveLogin.execute(code, context);
                    if (newToken == null) {
                        throw new IOException();
                    }
                    requestBuilder.header(header_authorization, Retrofit.accessToken(newToken));
                }
                response = chain.proceed(requestBuilder.build());
            } else {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    MediaType contentType = responseBody.contentType();
                    // The rebuilt body keeps the original content type, so callers can still read
                    // the body once.
                    response = response.newBuilder().body(
                        ResponseBody.create(contentType, string)).build();
                }
            }
            return response;
        }

        /**
         * Converts any exception from the chain into null, so intercept can choose the host
         * fallback instead of failing at once.
         */
        private okhttp3.Response proceed(Chain chain, Request request) {
            try {
                return chain.proceed(request);
            } catch (Exception e) {
                Log.e(Retrofit.class.getName(), Log.get(e));
            }
            return null;
        }

        /**
         * Decodes the whole body as UTF-8. A missing body or a read error gives "", which
         * Json.invalid then judges.
         */
        private String string(okhttp3.Response response) {
            try {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    return new String(responseBody.bytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                Log.e(Retrofit.class.getName(), Log.get(e));
            }
            return "";
        }
    }

    /**
     * The constructor used decides the behaviour: without a context, only the encoding header is
     * set; with a context but no code, the cookie is added as well; with a code, the bearer token
     * and the host fallback are added. A non-null callback wraps the returned body in a Response
     * together with that callback.
     */
    private static class OnProgressInterceptor implements Interceptor {
        static final String header_cookie = "Cookie";
        static final String header_authorization = "Authorization";

        String code;
        Context context;

        ProgressCallback mCallback;

        OnProgressInterceptor(ProgressCallback callback, Context context) {
            mCallback = callback;
            this.context = context;
        }

        OnProgressInterceptor(ProgressCallback callback, String code, Context context) {
            mCallback = callback;
            this.code = code;
            this.context = context;
        }

        OnProgressInterceptor(Context context) {
            this.context = context;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder();
            // Requesting identity encoding stops OkHttp from asking for gzip and decompressing
            // transparently, so the body arrives exactly as the server sends it.
            builder.header("Accept-Encoding", "identity");

            if (context == null) {
                okhttp3.Response response = chain.proceed(builder.build());
                if (mCallback != null) {
                    return response.newBuilder().body(
                        new Response(response.body(), mCallback)).build();
                } else {
                    return chain.proceed(builder.build());
                }
            }

            String cookie = Retrofit.mi_cas(context);
            if (cookie != null) {
                builder.header(header_cookie, cookie);
            }
            // Only this branch adds the bearer token and retries on a refreshed host; unlike
            // OnRequestInterceptor, it never re-authenticates.
            if (code != null) {
                String accessToken = AuthorizationConfig.accessToken(code, context);
                if (accessToken != null) {
                    builder.header(header_authorization, Retrofit.accessToken(accessToken));
                }

                okhttp3.Response response = proceed(chain, builder.build());
                if (response == null) {
                    if (!Initializer.execute(context)) {
                        throw new IOException();
                    }

                    ConnectInfo info = Servers.getConnect(code, context);
                    String host = "";
                    if (info != null) {
                        host = info.host;
                    }
                    if (host.isEmpty()) {
                        throw new IOException();
                    }

                    // As in OnRequestInterceptor, only the host is replaced; scheme, port and path
                    // are kept.
                    response = chain.proceed(builder.url(request.url().newBuilder().host(host).build()).build());
                }
                if (mCallback != null) {
                    return response.newBuilder().body(
                        new Response(response.body(), mCallback)).build();
                } else {
                    return chain.proceed(builder.build());
                }
            } else {
                okhttp3.Response response = chain.proceed(builder.build());
                if (mCallback != null) {
                    return response.newBuilder().body(
                        new Response(response.body(), mCallback)).build();
                } else {
                    return response;
                }
            }
        }

        /**
         * Converts any exception from the chain into null, so intercept can try the fallback host.
         */
        private okhttp3.Response proceed(Chain chain, Request request) {
            try {
                return chain.proceed(request);
            } catch (Exception e) {
                Log.e(Retrofit.class.getName(), Log.get(e));
            }
            return null;
        }
    }
}
