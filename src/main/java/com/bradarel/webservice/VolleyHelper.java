/*
 * Keeps one process-wide Volley RequestQueue behind a lazily built singleton. replace and destroy
 * stop the current queue and drop the instance. replace then builds a new one at once, while
 * destroy leaves that to the next instance call. auth finds a code for the request URL, looks up
 * its token and queues the request.
 */
package com.bradarel.webservice;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Volley;
import com.android.volley.request.AuthorizationRequest;
import com.bradarel.config.AuthorizationConfig;
import com.bradarel.config.ServerManager;

import java.util.ArrayList;

public class VolleyHelper {
    private static VolleyHelper mHelper;
    private RequestQueue mQueue;

    private VolleyHelper() {
        mQueue = Volley.newRequestQueue();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static VolleyHelper instance() {
        if (mHelper == null) {
            synchronized (VolleyHelper.class) {
                if (mHelper == null) {
                    mHelper = new VolleyHelper();
                }
            }
        }
        return mHelper;
    }

    public static VolleyHelper replace() {
        if (mHelper != null) {
            mHelper.mQueue.stop();
            mHelper = null;
        }
        return instance();
    }

    /**
     * The queue as the older screens reach it; their requests get the application context for
     * their cookies.
     */
    public static VolleyHelper get(Context context) {
        VolleyHelper helper = instance();
        // The context is set on the single shared queue, not on a per-caller copy.
        helper.mQueue.setContext(context);
        return helper;
    }

    public static VolleyHelper replace(Context context) {
        replace();
        return get(context);
    }

    /** Whether a cookie is stored for the server of url. */
    public static boolean isValidCookie(String url, Context context) {
        return Volley.getCookie(url, context).length > 0;
    }

    public static void destroy() {
        if (mHelper != null) {
            mHelper.mQueue.stop();
            mHelper = null;
        }
    }

    public VolleyHelper add(Request<?> request) {
        mQueue.add(request);
        return this;
    }

    /**
     * If no connection matches the URL, the request is dropped without being queued. If no token
     * exists for the code, the request is queued unchanged.
     */
    public VolleyHelper auth(AuthorizationRequest<?> request, Context context) {
        final String code = code(request.getUrl(), context);
        if (code == null) return this;

        final String token = AuthorizationConfig.accessToken(code, context);
        Request<?> target = token == null ? request : request.accessToken(token);
        mQueue.add(target);
        return this;
    }

    private String code(String url, Context context) {
        ArrayList<ConnectInfo> clients = ServerManager.getConnect(context);
        for (ConnectInfo client : clients) {
            String host = "http://" + client.getHost()
                    + ":" + client.getWebPort() + "/" + client.getWebContext();
            if (url.startsWith(host)) {
                return client.getCode();
            }
        }
        return null;
    }
}
