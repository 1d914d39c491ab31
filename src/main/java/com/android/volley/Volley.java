package com.android.volley;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class Volley {

    /**
     * 创建一个请求队列
     *
     * @param stack      http栈
     * @param threadPool 线程池大小（0使用默认值）
     */
    public static RequestQueue newRequestQueue(HttpStack stack, int threadPool) {
        // A null stack falls back to HurlStack, so callers may pass null.
        stack = stack == null ? new HurlStack() : stack;
        BasicNetwork network = new BasicNetwork(stack);
        // Zero or a negative size uses the queue's own default thread count.
        if (threadPool > 0) {
            RequestQueue queue = new RequestQueue(network, threadPool);
            // The queue is already started on return; callers must not start it again.
            queue.start();
            return queue;
        } else {
            RequestQueue queue = new RequestQueue(network);
            queue.start();
            return queue;
        }
    }

    public static RequestQueue newRequestQueue() {
        return newRequestQueue(null, 0);
    }

    /**
     * Keeps the cookie a server set for the host of url (only its name=value part); a null cookie
     * removes the stored one.
     */
    public static void setCookie(String url, String cookie, Context context) {
        if (context == null || url == null) return;
        SharedPreferences.Editor editor = cookies(context).edit();
        if (cookie == null) {
            editor.remove(host(url));
        } else {
            int end = cookie.indexOf(';');
            editor.putString(host(url), end < 0 ? cookie : cookie.substring(0, end));
        }
        editor.apply();
    }

    /**
     * The stored cookie for the host of url as {host, cookie}, or an empty array when there is
     * none.
     */
    public static String[] getCookie(String url, Context context) {
        if (context == null || url == null) return new String[0];
        String host = host(url);
        String cookie = cookies(context).getString(host, null);
        return cookie == null ? new String[0] : new String[]{host, cookie};
    }

    private static SharedPreferences cookies(Context context) {
        return context.getSharedPreferences("com.android.volley.cookie", Context.MODE_PRIVATE);
    }

    private static String host(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
    }

}
