package com.garsavio.testing;

import com.garsavio.rpc.RpcErrorResponse;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;
import com.garsavio.util.PacketQueue;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * An automation client on 127.0.0.1: sends calls and reads responses, running the app's main
 * thread (the test thread) while it waits, as the agent's work happens there; the main thread's
 * clock moves on with real time, so layout passes and timed view callbacks happen.
 */
public class AgentClient implements AutoCloseable {

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final PacketQueue queue = new PacketQueue(100);
	private int nextId = 1;

	public AgentClient(int port) throws IOException {
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		socket.setSoTimeout(10);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		queue.register(RpcMethodResponse.getParser().build());
	}

	/** Calls the method and returns its response (an RpcErrorResponse for a fault). */
	public RpcMethodResponse call(String method, Object... params) throws IOException {
		int id = nextId++;
		send(new RpcMethodCall(id, method, params).serialize());
		String packet = receive(20000);
		if (packet == null)
			throw new IOException("No answer to " + method);
		return parse(packet);
	}

	/** Calls the method and returns its result; a fault fails. */
	public Object result(String method, Object... params) throws IOException {
		RpcMethodResponse response = call(method, params);
		if (response instanceof RpcErrorResponse)
			throw new AssertionError(method + " failed: " + ((RpcErrorResponse) response).message);
		return response.getResult();
	}

	public void send(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** The next response packet as sent, or null when none comes within the time. */
	public String receive(long millis) throws IOException {
		long end = System.currentTimeMillis() + millis;
		byte[] buffer = new byte[65536];
		while (queue.getPackets().isEmpty() && System.currentTimeMillis() < end) {
			runMainThread(10);
			try {
				int n = in.read(buffer);
				if (n < 0)
					break;
				queue.append(buffer, n);
			} catch (SocketTimeoutException e) {
				// nothing yet
			}
		}
		return queue.getPackets().isEmpty() ? null : (String) queue.getPackets().removeFirst();
	}

	public static RpcMethodResponse parse(String packet) throws IOException {
		return (RpcMethodResponse) RpcMethodCall.parse(new ByteArrayInputStream(packet.getBytes(StandardCharsets.UTF_8)));
	}

	/** Runs the main thread for a while. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			runMainThread(5);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs what is due on the main thread, its clock moved on about as far as real time. */
	private static void runMainThread(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
