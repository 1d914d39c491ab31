package com.bradarel.core.socket.dispatch;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 连接服务器派发者
 */
public abstract class Dispatcher implements Runnable {
    /** 连接超时 */
    static final int TIMEOUT = 6000;
    /** SO超时 */
    static final int TIMEOUT_SO = 30000;
    /** 重试次数 */
    private final static int count = 3;
    /** 派发器唯一Key */
    private final String mKey;
    /** 重试连接次数 */
    private final AtomicInteger mRetry = new AtomicInteger();
    /** 运行标识 */
    private final AtomicBoolean mRunnable = new AtomicBoolean();
    /** 初始化/关闭回调 */
    protected OnConnectListener mConnectListener;

    Dispatcher(String key) {
        this.mKey = key;
        // Starts at zero so the first initialize call counts as attempt 0 of the retry budget.
        this.mRetry.set(0);
        // Starts as runnable; only cancel clears this flag, and nothing here sets it back.
        this.mRunnable.set(true);
    }

    /**
     * Socket KEY
     *
     * @return 派发器 KEY
     */
    public String key() {
        return mKey;
    }

    /**
     * 关闭操作
     */
    public void close() {
        // A plain close reports the normal state; subclasses decide what other states mean.
        close(SocketState.normal);
    }

    /**
     * 初始化/关闭监听
     *
     * @param listener 回调Listener
     */
    public Dispatcher listener(OnConnectListener listener) {
        mConnectListener = listener;
        return this;
    }

    /**
     * 初始化
     *
     * @return 是否初始化成功
     */
    protected boolean initialize() {
        // The counter is never reset, so the retry budget spans the whole life of this dispatcher:
        // at most four connect attempts in total (retry values 0 to 3), not four per call.
        final int retry = mRetry.getAndIncrement();
        /* 连接 */
        if (connect()) {
            return true;
        }

        /* 是否重试 */
        if (retry < count) {
            // Retries recurse immediately with no delay between attempts; recursion depth is
            // bounded by the retry count.
            return initialize();
        }

        return false;
    }

    /**
     * 取消操作
     */
    protected void cancel() {
        mRunnable.set(false);
    }

    /**
     * 是否继续运行
     *
     * @return 是否继续运行
     */
    protected boolean isRunnable() {
        return mRunnable.get();
    }

    /**
     * Socket连接
     *
     * @return 连接是否成功
     */
    protected abstract boolean connect();

    /**
     * Socket是否关闭
     *
     * @return Socket是否关闭
     */
    public abstract boolean isClosed();

    /**
     * 关闭操作
     *
     * @param state 关闭状态
     */
    protected abstract void close(SocketState state);

    /**
     * 连接超时/毫秒
     *
     * @return 超时时间/毫秒
     */
    protected abstract int connectTimeout();

    /**
     * SO超时/毫秒
     *
     * @return 接收超时
     */
    protected abstract int soTimeout();

    /**
     * Socket写操作
     *
     * @param bytes 待写入的字节
     * @return 是否写入成功
     */
    public abstract boolean write(byte[] bytes) throws Exception;

    /**
     * Socket读操作
     *
     * @param in Socket Stream
     * @return 读取数据处理是否成功
     */
    protected abstract boolean onHandler(InputStream in) throws Exception;
}
