package com.garsavio.communication;

import com.garsavio.interfaces.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Implementation to handle TCP, based on sockets.
 * 
 */
public class TCPSocket implements Connection {
	/**
	 * Not referenced in the shown code; buffering is left to the socket streams.
	 */
	private final static int BUFFER_SIZE = 65535;
	Socket socket;

	/**
	 * Creates a TCPSocket instance.
	 * 
	 * @param socket
	 *            the underlining socket
	 */
	public TCPSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Closes the socket.
	 */
	@Override
	public void close() throws IOException {
		// Closing the socket also closes both of its streams.
		socket.close();
	}

	/**
	 * Gets the input stream from socket.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		// Each call returns the socket's own stream, not a new connection.
		return socket.getInputStream();
	}

	/**
	 * Gets the output stream from socket.
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}
