package com.android.volley;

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

}
