package com.garsavio.communication;

import java.io.IOException;
import java.io.InputStream;

/**
 * Custom impl. for handling UDP stream reading.
 * 
 */
public class UDPInputStream extends InputStream {
	UDPSocket socket;
	byte[] buffer = null;

	/**
	 * Creates an UDPInputStream instance.
	 * 
	 * @param udpSocket
	 *            the owning UDP socket
	 * @param socket
	 *            the underlining UDP socket to read from
	 */
	public UDPInputStream(UDPSocket udpSocket, UDPSocket socket) {
		// Only the second argument is kept; the first is not stored.
		super();
		this.socket = socket;
	}

	/**
	 * Closes the stream.
	 */
	@Override
	public void close() throws IOException {
		buffer = null;
		super.close();
	}

	/**
	 * Impl. of markSupported. The mark method is not supported.
	 * 
	 * @return false
	 */
	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * The byte read is not supported by UDPInputStream. To read use read(byte[]
	 * buffer, int off, int len)
	 */
	@Override
	public int read() {
		throw new UnsupportedOperationException(
				"Byte read not supported. Use read(byte[] buffer, int off, int len)");
	}

	/**
	 * Reads data and return number of read bytes.
	 */
	@Override
	public int read(byte[] buffer, int off, int len) {
		// Each read waits for one whole datagram; off and len are ignored and copying always
		// starts at index 0.
		this.buffer = socket.RecievePacket();
		// no packet could be received
		if (this.buffer == null)
			return -1;
		// Copies at most the caller's array length, but the return value is the full datagram
		// length and can be larger than what was copied.
		for (int i = 0; i < this.buffer.length && i < buffer.length; i++)
			buffer[i] = this.buffer[i];
		// Returns the datagram size, which is 0 for an empty datagram rather than -1.
		return this.buffer.length;
	}
}
