package com.garsavio.communication;

import com.garsavio.android.AndroidAutomation;
import com.garsavio.android.GarsavioAndroidAutomation;
import com.garsavio.android.support.Options;
import com.garsavio.communication.methods.CloseAppMethod;
import com.garsavio.communication.methods.EnsureVisibleChildMethod;
import com.garsavio.communication.methods.EnsureVisibleMethod;
import com.garsavio.communication.methods.FindFromPointMethod;
import com.garsavio.communication.methods.GetChildrenIdsMethod;
import com.garsavio.communication.methods.GetChildsMethod;
import com.garsavio.communication.methods.GetFullHierachyMethod;
import com.garsavio.communication.methods.GetPropertiesMethod;
import com.garsavio.communication.methods.GetRootIdMethod;
import com.garsavio.communication.methods.GetScreenshotMethod;
import com.garsavio.communication.methods.HighlightChildMethod;
import com.garsavio.communication.methods.HilightMethod;
import com.garsavio.communication.methods.PingMethod;
import com.garsavio.communication.methods.ReplayActionMethod;
import com.garsavio.communication.methods.ReplayClickChildMethod;
import com.garsavio.communication.methods.ReplayClickMethod;
import com.garsavio.communication.methods.ReplayClickXYMethod;
import com.garsavio.communication.methods.ReplayDragMethod;
import com.garsavio.communication.methods.ReplayInvokeActionChildMethod;
import com.garsavio.interfaces.Connection;
import com.garsavio.rpc.RpcErrorResponse;
import com.garsavio.rpc.RpcMessage;
import com.garsavio.transport.Channel;
import com.garsavio.util.Log;
import com.garsavio.util.Workers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the automation methods over TCP on the given port: accepts clients, reads their calls
 * with a MessageReader, answers each through the MessageDispatcher. One thread per client.
 */
public class CommunicationChannel implements Channel {

	private final int port;
	private final MessageDispatcher dispatcher = new MessageDispatcher();
	private final List<Connection> connections = new ArrayList<Connection>();
	private ServerSocket serverSocket;

	public CommunicationChannel(int port) {
		this.port = port;
		AndroidAutomation automation = GarsavioAndroidAutomation.getActivityHooks();
		dispatcher.RegisterRpcMethod(new SynMethod());
		dispatcher.RegisterRpcMethod(new PingMethod(automation));
		dispatcher.RegisterRpcMethod(new CloseAppMethod(automation));
		dispatcher.RegisterRpcMethod(new GetRootIdMethod(automation));
		dispatcher.RegisterRpcMethod(new GetChildrenIdsMethod(automation));
		dispatcher.RegisterRpcMethod(new GetChildsMethod(automation));
		dispatcher.RegisterRpcMethod(new GetFullHierachyMethod(automation));
		dispatcher.RegisterRpcMethod(new FindFromPointMethod(automation));
		dispatcher.RegisterRpcMethod(new GetPropertiesMethod(automation));
		dispatcher.RegisterRpcMethod(new GetScreenshotMethod(automation));
		dispatcher.RegisterRpcMethod(new EnsureVisibleMethod(automation));
		dispatcher.RegisterRpcMethod(new EnsureVisibleChildMethod(automation));
		dispatcher.RegisterRpcMethod(new HilightMethod(automation));
		dispatcher.RegisterRpcMethod(new HighlightChildMethod(automation));
		dispatcher.RegisterRpcMethod(new ReplayClickMethod(automation));
		dispatcher.RegisterRpcMethod(new ReplayClickXYMethod(automation));
		dispatcher.RegisterRpcMethod(new ReplayDragMethod(automation));
		dispatcher.RegisterRpcMethod(new ReplayClickChildMethod(automation));
		dispatcher.RegisterRpcMethod(new ReplayActionMethod(automation));
		dispatcher.RegisterRpcMethod(new ReplayInvokeActionChildMethod(automation));
	}

	/**
	 * Binds the port (on Options.getBindAddress(), all interfaces by default) and accepts clients
	 * in the background.
	 */
	@Override
	public synchronized void StartAsync() {
		try {
			InetAddress address = Options.getBindAddress();
			ServerSocket socket = new ServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(address, port));
			serverSocket = socket;
			Log.log("Automation channel listening on port " + port, 2);
		} catch (IOException e) {
			Log.logError("Failed to open port " + port, e);
			return;
		}
		final ServerSocket listening = serverSocket;
		Workers.start(new Runnable() {
			public void run() {
				acceptLoop(listening);
			}
		});
	}

	@Override
	public synchronized void StopAsync() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
			Log.logError(e);
		}
		serverSocket = null;
		synchronized (connections) {
			for (Connection connection : connections) {
				try {
					connection.close();
				} catch (IOException e) {
					Log.logError(e);
				}
			}
			connections.clear();
		}
	}

	private void acceptLoop(ServerSocket listening) {
		while (!listening.isClosed()) {
			try {
				Socket socket = listening.accept();
				socket.setTcpNoDelay(true);
				final TCPSocket connection = new TCPSocket(socket);
				synchronized (connections) {
					connections.add(connection);
				}
				Workers.start(new Runnable() {
					public void run() {
						serve(connection);
					}
				});
			} catch (IOException e) {
				if (!listening.isClosed())
					Log.logError("Accept failed", e);
			}
		}
	}

	/** Answers the calls of one client until it disconnects. */
	void serve(Connection connection) {
		try {
			MessageReader reader = new MessageReader(connection.getInputStream());
			// every call gets its answer, in the order sent
			reader.setClearMultiplePackets(false);
			OutputStream out = connection.getOutputStream();
			while (true) {
				RpcMessage message;
				String response;
				try {
					message = reader.ReadIncomingMessage();
					if (message == null)
						break;
					response = dispatcher.Dispatch(message);
				} catch (SocketException e) {
					break;
				} catch (IOException e) {
					// a packet that does not parse: say so and read on
					Log.warn(String.valueOf(e.getMessage()));
					response = RpcErrorResponse.create(0, 1, e.getMessage());
				}
				if (response != null) {
					byte[] bytes = response.getBytes("UTF-8");
					synchronized (NetworkBufferLock.LOCK) {
						out.write(bytes);
						out.flush();
					}
				}
			}
		} catch (Exception e) {
			Log.logError("Connection ended", e);
		} finally {
			synchronized (connections) {
				connections.remove(connection);
			}
			try {
				connection.close();
			} catch (IOException e) {
				Log.logError(e);
			}
		}
	}
}
