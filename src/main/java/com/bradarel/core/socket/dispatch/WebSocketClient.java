package com.bradarel.core.socket.dispatch;

import com.bradarel.app.Logger;

import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.drafts.Draft_75;
import org.java_websocket.drafts.Draft_76;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Wrapper that forwards library callbacks to a single listener; every callback is a no-op while no
 * listener is set.
 */
public class WebSocketClient extends org.java_websocket.client.WebSocketClient {
	private OnEventListener mListener;

	private WebSocketClient(URI serverURI) {
		super(serverURI);
	}

	private WebSocketClient(URI serverURI, Draft draft) {
		super(serverURI, draft);
	}

	/**
	 * The default draft creates the client with an explicit Draft_17 object, so the final standard
	 * handshake is used.
	 */
	public static WebSocketClient getInstance(String uri) {
		return getInstance(uri, DraftMode.Draft_17);
	}

	public static WebSocketClient getInstance(String uri, DraftMode mode) {
		try {
			switch (mode) {
				case Draft_10:
					return new WebSocketClient(new URI(uri), new Draft_10());
				case Draft_17:
					return new WebSocketClient(new URI(uri), new Draft_17());
				case Draft_75:
					return new WebSocketClient(new URI(uri), new Draft_75());
				case Draft_76:
					return new WebSocketClient(new URI(uri), new Draft_76());
			}
			// Reached only if a new DraftMode constant is added without a case here; it falls back
			// to the default draft.
			return new WebSocketClient(new URI(uri));
		} catch (URISyntaxException e) {
			Logger.e(e);
			// An invalid URI gives null, so callers must check for it.
			return null;
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		mOpened.countDown();
		if (mListener != null) {
			mListener.onClose(this, code);
		}
	}

	@Override
	public void onError(Exception e) {
		mOpened.countDown();
		if (mListener != null) {
			mListener.onError(this, e);
		}
	}

	@Override
	public void onMessage(String message) {
		if (mListener != null) {
			mListener.onMessage(message);
		}
	}

	@Override
	public void onMessage(ByteBuffer buffer) {
		if (mListener != null) {
			mListener.onMessage(this, buffer);
		}
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		mOpened.countDown();
		if (mListener != null) {
			mListener.onOpen(this);
		}
	}

	@Override
	public void send(byte[] bytes) {
		super.send(bytes);
		onWrite(bytes);
	}

	public void onWrite(byte[] bytes) {
		if (mListener != null) {
			mListener.onWrite(bytes);
		}
	}

	/**
	 * 握手模式.
	 */
	public enum DraftMode {
		/**
		 * Handshake versions offered by the library. Draft_17 corresponds to the final WebSocket
		 * standard handshake.
		 */
		Draft_10,
		Draft_17,
		Draft_75,
		Draft_76
	}

	public interface OnEventListener {
		/**
		 * 开启
		 *
		 * @param client WebSocketClient
		 */
		void onOpen(WebSocketClient client);

		/**
		 * 关闭
		 *
		 * @param client WebSocketClient
		 * @param code   `1000` 正常关闭.
		 */
		void onClose(WebSocketClient client, int code);

		/**
		 * 消息
		 */
		void onMessage(final String message);

		/**
		 * 消息
		 *
		 * @param client WebSocketClient
		 * @param buffer ByteBuffer
		 */
		void onMessage(WebSocketClient client, ByteBuffer buffer);

		/**
		 * 错误
		 *
		 * @param client WebSocketClient
		 * @param e      Exception
		 */
		void onError(WebSocketClient client, Exception e);

		/**
		 * 写出消息
		 *
		 * @param bytes byte[]
		 */
		void onWrite(final byte[] bytes);
	}

	/**
	 * Only one listener is kept; setting a new one replaces the previous one.
	 */
	public void setOnEventListener(OnEventListener listener) {
		mListener = listener;
	}


	/* Java-WebSocket 1.3.0 lacks these members of the fork this class was written against. */
	private final CountDownLatch mOpened = new CountDownLatch(1);
	private int mConnectTimeout;

	/** Like the library's, but gives up after the connect timeout when one is set. */
	@Override
	public boolean connectBlocking() throws InterruptedException {
		if (mConnectTimeout <= 0) return super.connectBlocking();
		connect();
		mOpened.await(mConnectTimeout, TimeUnit.MILLISECONDS);
		return getConnection().isOpen();
	}

	public void setConnectTimeout(int timeout) {
		mConnectTimeout = timeout;
	}

	/** This version reads through a non-blocking channel, which has no read timeout to set. */
	public void setSoTimeout(int timeout) {
	}

	/** This version makes its own channel; a TLS socket asks for the library's TLS with the default context. */
	public void setSocket(Socket socket) throws Exception {
		if (socket instanceof SSLSocket) {
			setWebSocketFactory(new DefaultSSLWebSocketClientFactory(SSLContext.getDefault()));
		}
	}

	public boolean isOpen() {
		return getConnection().isOpen();
	}

	public boolean isClosed() {
		return getConnection().isClosed();
	}
}
