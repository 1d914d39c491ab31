/*
 * Builds retrofit2.Retrofit instances and service proxies on top of OkHttp clients, plus a few
 * one-shot HTTP helpers. Every factory starts from getOkHttpClientBuilder, which sets the timeouts
 * and, for https bases, installs a TLS setup whose certificate and hostname checks are passed to
 * the platform defaults. Each factory then adds the interceptors it needs, and newRetrofit
 * attaches a new single-thread callback executor. The create methods look up a saved ConnectInfo
 * by code, turn it into a base URL and return null when there is none. OnRequestInterceptor reads
 * the cookie, mac and token on every request, so values saved later still reach clients that
 * already exist.
 */
package com.bradarel.core.http.retrofit;

import android.content.Context;

import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.NetWorkValidator;
import com.bradarel.core.http.URL;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.WebViewUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;

public class Retrofit {
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";
    public static final int HTTP_SUCCESS = HttpURLConnection.HTTP_OK;
    public static final int HTTP_NOT_FOUND = HttpURLConnection.HTTP_NOT_FOUND;
    /**
     * Default connect and read timeout in milliseconds (60 s), used by most factories;
     * newRetrofit(String) uses 5000 and the validators use 1000.
     */
    private static final int _timeout = 60000;

    public static String host(String url) {
        int offset = 0;
        if (url.startsWith(Retrofit.HTTP)) {
            offset = Retrofit.HTTP.length();
        } else if (url.startsWith(Retrofit.HTTPS)) {
            offset = Retrofit.HTTPS.length();
        }

        int index = url.indexOf("/", offset);
        if (index == -1) {
            return url;
        }

        return url.substring(0, (index + 1));
    }

    public static String accessToken(String token) {
        return "Bearer " + token;
    }

    /**
     * Builds a Cookie header value from the WebView cookie store, or returns null when the cookie
     * is absent so the interceptor can skip the header.
     */
    public static String mi_cas(Context context) {
        String cas = WebViewUtils.queryCookie(context, "_aegis_cas");
        if (cas == null) {
            return null;
        } else {
            return "_aegis_cas=" + cas;
        }
    }

    /**
     * Strings that Json.check accepts are sent as application/json and other strings as
     * text/plain. Any other object is serialized with Json.toJson and sent as JSON. The value is
     * logged first.
     */
    public static okhttp3.RequestBody body(Object value) {
        Logger.i(Retrofit.class.getName(), String.valueOf(value));

        if (value instanceof String) {
            String text = String.valueOf(value);
            if (Json.check(text)) {
                return okhttp3.RequestBody.create(text, MediaType.parse("application/json"));
            } else {
                return okhttp3.RequestBody.create(text, MediaType.parse("text/plain"));
            }
        } else {
            return okhttp3.RequestBody.create(Json.toJson(value), MediaType.parse("application/json"));
        }
    }

    /**
     * Same as get(String), but uses a 5000 ms timeout and adds no interceptors.
     */
    public static retrofit2.Retrofit newRetrofit(String base) {
        okhttp3.OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder(base, 5000L);
        return newRetrofit(base, clientBuilder);
    }

    public static retrofit2.Retrofit get(String base) {
        okhttp3.OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder(base, _timeout);
        return newRetrofit(base, clientBuilder);
    }

    /**
     * When setAccessToken is true, requests carry "Authorization: Bearer <token>" for the given
     * code. The cookie and mac headers are added either way.
     */
    public static retrofit2.Retrofit get(String base, String code, Context context, boolean setAccessToken) {
        okhttp3.OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder(base, _timeout);
        clientBuilder.addInterceptor(new OnRequestInterceptor(code, setAccessToken, context));
        return newRetrofit(base, clientBuilder);
    }

    public static retrofit2.Retrofit get(String base, String code, Context context, boolean setAccessToken, ProgressCallback callback) {
        okhttp3.OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder(base, _timeout);
        clientBuilder.addInterceptor(new OnRequestInterceptor(code, setAccessToken, context));
        clientBuilder.addInterceptor(new OnProgressInterceptor(callback));
        return newRetrofit(base, clientBuilder);
    }

    /**
     * Keeps base as the full base URL and takes the caller's timeout. The one-argument interceptor
     * constructor reads the code from Preferences and never sends a token.
     */
    public static retrofit2.Retrofit getBaseUrlRetrofit(String base, long timeout, Context context) {
        okhttp3.OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder(base, timeout);
        clientBuilder.addInterceptor(new OnRequestInterceptor(context));
        return newRetrofit(base, clientBuilder);
    }

    /**
     * Unlike getBaseUrlRetrofit, this trims base to its host through host(), so service paths
     * resolve from the root.
     */
    public static retrofit2.Retrofit getUrlRetrofit(String base, Context context) {
        okhttp3.OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder(base, _timeout);
        clientBuilder.addInterceptor(new OnRequestInterceptor(context));
        return newRetrofit(host(base), clientBuilder);
    }

    /**
     * Download client that wraps response bodies for progress reporting; the URL is used as the
     * base exactly as given.
     */
    public static retrofit2.Retrofit getDownloadRetrofitBaseUri(String url, ProgressCallback callback) {
        okhttp3.OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder(url, _timeout);
        clientBuilder.addInterceptor(new OnProgressInterceptor(callback));
        return newRetrofit(url, clientBuilder);
    }

    /**
     * Like getDownloadRetrofitBaseUri, but the base is cut down to the host, so a full file URI
     * can be passed.
     */
    public static retrofit2.Retrofit getDownloadRetrofitUri(String uri, ProgressCallback callback) {
        okhttp3.OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder(uri, _timeout);
        clientBuilder.addInterceptor(new OnProgressInterceptor(callback));
        return newRetrofit(host(uri), clientBuilder);
    }

    /**
     * Builds a service for a ConnectInfo that is passed in rather than loaded. Its calls send no
     * Authorization header, and it returns null when URL.url yields an empty string.
     */
    public static <T> T getLoginRetrofit(ConnectInfo connect, Class<T> type, Context context) {
        String base = URL.url(connect);
        if (base.isEmpty()) {
            return null;
        }

        return get(base, connect.code, context, false).create(type);
    }

    /**
     * Returns null when nothing is saved for code or the saved connection gives an empty URL.
     * Otherwise its calls carry the bearer token saved for code.
     */
    public static <T> T create(String code, Class<T> type, Context context) {
        ConnectInfo connect = Preferences.Connect.getConnect(code, context);
        if (connect == null) {
            return null;
        }

        String base = URL.url(connect);
        if (base.isEmpty()) {
            return null;
        }
        return get(base, code, context, true).create(type);
    }

    public static <T> T create(String code, Class<T> type, Context context, ProgressCallback callback) {
        ConnectInfo connect = Preferences.Connect.getConnect(code, context);
        if (connect == null) {
            return null;
        }

        String base = URL.url(connect);
        if (base.isEmpty()) {
            return null;
        }
        return get(base, code, context, true, callback).create(type);
    }

    /*
     * @exception Exception 远程连接检测错误
     */
    public static boolean validator(String url) throws Exception {
        try {
            if (url == null || url.isEmpty() || url.contains("1.1.1.1")) {
                return false;
            }
            okhttp3.OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder(url, 1000L);
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url(url);
            okhttp3.Request request = requestBuilder.build();
            okhttp3.Call call = clientBuilder.build().newCall(request);
            okhttp3.Response response = call.execute();
            // The status code stays readable after close; closing releases the connection because
            // the body is never read.
            response.close();
            return (response.code() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            Logger.e(Retrofit.class.getName(), e);
            throw new Exception(e);
        }
    }

    public static NetWorkValidator.Mode validator(NetWorkValidator.ValidatorInfo info) {
        try {
            if (info.url == null || info.url.isEmpty()) {
                return NetWorkValidator.Mode.mode_none;
            }

            okhttp3.OkHttpClient.Builder clientBuilder = getOkHttpClientBuilder(info.url, 1000L);
            okhttp3.Request.Builder requestBuilder = new okhttp3.Request.Builder().url(info.url);
            okhttp3.Request request = requestBuilder.build();
            okhttp3.Call call = clientBuilder.build().newCall(request);
            okhttp3.Response response = call.execute();
            response.close();
            if (info.url.contains("1.1.1.1")) {
                String message = "network validator code " + info.code + " mode " + info.mode + " fail connect " + info.url;
                Logger.w(Retrofit.class.getName(), message);
                Logger.newInstance().initialize(message);
                return NetWorkValidator.Mode.mode_none;
            }
            if (response.code() == HttpURLConnection.HTTP_OK) {
                String message = "network validator code " + info.code + " mode " + info.mode + " success connect " + info.url;
                Logger.v(Retrofit.class.getName(), message);
                Logger.newInstance().initialize(message);
                return info.mode;
            }

            String message = "network validator code " + info.code + " mode " + info.mode + " fail connect " + info.url;
            Logger.w(Retrofit.class.getName(), message);
            Logger.newInstance().initialize(message);
        } catch (Exception e) {
            String message = "network validator code " + info.code + " mode " + info.mode + " fail connect " + info.url + "\n" + Logger.toString(e);
            Logger.w(Retrofit.class.getName(), message);
            Logger.newInstance().initialize(message);
        }
        return NetWorkValidator.Mode.mode_none;
    }

    /**
     * Runs only while NetWorkValidator reports a connection. It saves the serial number as the
     * mac, then makes two chained GETs with 1000 ms timeouts and stores the remote IP and DNS
     * parsed from the second page. Any failure, including a parse miss, is logged as a warning and
     * leaves the earlier values untouched.
     */
    public static void loadMacRemoteIpDns(Context context) {
        try {
            if (NetWorkValidator.isConnected(context)) {
                Preferences.Connect.setMac(AppUtils.getSerialNumber(), context);

                // A plain builder without the https setup, because both requests below use the
                // fixed address.
                okhttp3.OkHttpClient.Builder _httpClientBuilder = new okhttp3.OkHttpClient.Builder();
                _httpClientBuilder.connectTimeout(1000, TimeUnit.MILLISECONDS);
                _httpClientBuilder.readTimeout(1000, TimeUnit.MILLISECONDS);

                okhttp3.Request.Builder _requestBuilder = new okhttp3.Request.Builder().url("http://nstool.netease.com/");
                okhttp3.Request _request = _requestBuilder.build();
                okhttp3.Call _call = _httpClientBuilder.build().newCall(_request);
                okhttp3.Response _response = _call.execute();
                if (_response.code() != HTTP_SUCCESS) {
                    return;
                }

                okhttp3.ResponseBody _responseBody = _response.body();
                if (_responseBody == null) {
                    return;
                }

                String _html = _responseBody.string();
                // The +5 skips `src='` so the slice is the quoted URL: for `<iframe src='U'>` the
                // start lands on U and the end on the closing quote. If "src" is missing, indexOf
                // gives -1 and the slice starts at 4, and the result is then parsed as a URL.
                int _start = _html.indexOf("src") + 5;
                int _end = _html.indexOf("'", _start);
                _html = _html.substring(_start, _end);

                _requestBuilder = new okhttp3.Request.Builder().url(_html);
                _request = _requestBuilder.build();
                _call = _httpClientBuilder.build().newCall(_request);
                _response = _call.execute();
                if (_response.code() != HTTP_SUCCESS) {
                    return;
                }

                _responseBody = _response.body();
                if (_responseBody == null) {
                    return;
                }

                String[] rows = _responseBody.string().split("<br>");
                String[] row1 = rows[1].split(" ");
                String[] row2 = rows[2].split(" ");
                String remoteIp = row1[1];
                String dns = row2[1];
                Preferences.Connect.setRemoteIp(remoteIp, context);
                Preferences.Connect.setDns(dns, context);
            }
        } catch (Exception e) {
            Logger.w(Retrofit.class.getName(), Logger.toString(e));
        }
    }

    public static okhttp3.OkHttpClient.Builder getOkHttpClientBuilder(String base, long millis) {
        okhttp3.OkHttpClient.Builder clientBuilder = new okhttp3.OkHttpClient.Builder();
        if (base != null && base.startsWith(Retrofit.HTTPS)) {
            SSLSocketFactory sslSocketFactory = buildSSLSocketFactory();
            if (sslSocketFactory != null) {
                // OkHttp needs the X509TrustManager passed next to the factory; this new instance
                // delegates to the same platform default as the one inside the factory.
                clientBuilder.sslSocketFactory(sslSocketFactory, new TrustManager());
                clientBuilder.hostnameVerifier(new HostnameVerifier());
            }
        }

        if (millis > 0) {
            clientBuilder.connectTimeout(millis, TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(millis, TimeUnit.MILLISECONDS);
        }

        return clientBuilder;
    }

    /**
     * Each Retrofit gets its own callback executor, so the callbacks of one instance run one at a
     * time, in order, off the main thread.
     */
    private static retrofit2.Retrofit newRetrofit(String base, okhttp3.OkHttpClient.Builder clientBuilder) {
        retrofit2.Retrofit.Builder retrofitBuilder = new retrofit2.Retrofit.Builder();
        retrofit2.Retrofit retrofit = retrofitBuilder.baseUrl(base)
                .client(clientBuilder.build())
                .callbackExecutor(callbackExecutor())
                .build();
        return retrofit;
    }

    /** A single-thread executor for one Retrofit's callbacks; its thread ends once idle. */
    public static Executor callbackExecutor() {
        // The one core thread may time out after 60 s idle, so an unused Retrofit does not keep a
        // thread alive; the queue has no bound.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /* 客户端https认证 */
    public static SSLSocketFactory buildSSLSocketFactory() {
        try {
            KeyManager[] keyManagers = new KeyManager[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = new TrustManager[]{new TrustManager()};
            sslContext.init(keyManagers, trustManagers, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            Logger.e(e);
        }
        return null;
    }

    private static class HostnameVerifier implements javax.net.ssl.HostnameVerifier {
        private final static boolean mVerifyResult = true;

        /**
         * 使用系统默认的主机验证
         *
         * @param host    主机
         * @param session 会话
         * @return 验证
         */
        @Override
        public boolean verify(String host, SSLSession session) {
            // The result depends only on the platform default verifier, so a host that does not
            // match the certificate fails the handshake.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        }
    }

    /**
     * Wraps the platform's default X509TrustManager, logging each chain before passing the check
     * on, so the platform decides trust and a failed check throws CertificateException.
     */
    private static class TrustManager implements X509TrustManager {
        private static final X509Certificate[] mAcceptedIssuers = new X509Certificate[]{};
        /**
         * Set up on every construction; if the platform offers no X509TrustManager, constructing
         * this class throws IllegalStateException.
         */
        private final X509TrustManager mDefaultTrustManager = defaultTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            String message = "checkClientTrusted chain " + toString(chain) + " authType " + authType;
            Logger.i(Retrofit.class.getName(), message);
            mDefaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            String message = "checkServerTrusted chain " + toString(chain) + " authType " + authType;
            Logger.i(Retrofit.class.getName(), message);
            mDefaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] issuers = mDefaultTrustManager.getAcceptedIssuers();
            // The empty array covers a delegate that returns null, so callers always get an array.
            return issuers != null ? issuers : mAcceptedIssuers;
        }

        private static X509TrustManager defaultTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                factory.init((KeyStore) null);
                for (javax.net.ssl.TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No default X509TrustManager");
        }

        private static String toString(X509Certificate[] chain) {
            // Empty or null input returns early, which also keeps deleteCharAt(0) from running on
            // an empty builder, where it would throw.
            if (chain == null || chain.length == 0) {
                return "null";
            }

            StringBuilder builder = new StringBuilder();
            for (X509Certificate certificate: chain) {
                builder.append(" ")
                        .append("IssuerDN")
                        .append(" ")
                        .append(certificate.getIssuerDN().getName())
                        .append(" ")
                        .append("SubjectDN")
                        .append(" ")
                        .append(certificate.getSubjectDN().getName())
                        .append(" ")
                        .append("SerialNumber")
                        .append(" ")
                        .append(certificate.getSerialNumber())
                        .append(" ")
                        .append("Version")
                        .append(" ")
                        .append(certificate.getVersion());
            }
            // Each certificate adds a leading space, so removing the first character leaves one
            // certificate's fields as "IssuerDN a SubjectDN b SerialNumber n Version v", with one
            // space between certificates.
            builder.deleteCharAt(0);
            return builder.toString();
        }
    }

    /**
     * Asks for an uncompressed body and, when a callback is set, wraps the response body in
     * ResponseBody so the callback sees read progress.
     */
    private static class OnProgressInterceptor implements okhttp3.Interceptor {
        static final String key_encoding = "Accept-Encoding";
        static final String value_encoding = "identity";
        ProgressCallback mCallback;

        OnProgressInterceptor(ProgressCallback callback) {
            mCallback = callback;
        }

        @Override
        public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
            okhttp3.Request.Builder builder = chain.request().newBuilder();
            //使用identity，告知服务器不要进行gzip压缩，不然contentLength返回值为-1
            builder.addHeader(key_encoding, value_encoding);

            okhttp3.Response response = chain.proceed(builder.build());
            // Without a callback the response goes through unchanged; only the Accept-Encoding
            // header differs.
            if (mCallback != null) {
                response = response.newBuilder()
                        .body(new ResponseBody(response.body(), mCallback))
                        .build();
            }
            return response;
        }
    }

    /**
     * Adds the cookie, mac and, when enabled, the bearer token to each request. All values are
     * read when the request runs, not when the client is built.
     */
    private static class OnRequestInterceptor implements okhttp3.Interceptor {
        static final String key_cookie  = "Cookie";
        static final String key_mac = "mac";
        static final String key_authorization = "Authorization";

        private final String code;
        private final boolean mSetAccessToken;
        /**
         * A weak reference, so a client kept alive does not keep an Activity alive; get() returns
         * null once the Context is collected, and that null is passed to the lookups below.
         */
        private final WeakReference<Context> context;

        OnRequestInterceptor(Context context) {
            // The code is captured once, at construction, from the current Preferences value.
            code = Preferences.Connect.code(context);
            mSetAccessToken = false;
            this.context = new WeakReference<>(context);
        }

        OnRequestInterceptor(String code, boolean setAccessToken, Context context) {
            this.code = code;
            mSetAccessToken = setAccessToken;
            this.context = new WeakReference<>(context);
        }

        @Override
        public okhttp3.Response intercept(okhttp3.Interceptor.Chain chain) throws IOException {
            okhttp3.Request.Builder builder = chain.request().newBuilder();

            String cookie = mi_cas(context.get());
            if (cookie != null) {
                builder.addHeader(key_cookie, cookie);
            }

            String mac = Preferences.Connect.getMac(context.get());
            if (mac != null) {
                builder.addHeader(key_mac, mac);
            }

            // The token is looked up even when mSetAccessToken is false, but the header is added
            // only when the flag is set and a token is saved.
            String token = Preferences.Auth.getAccessToken(code, context.get());
            if (mSetAccessToken && token != null) {
                builder.addHeader(key_authorization, accessToken(token));
            }

            return chain.proceed(builder.build());
        }
    }
}
