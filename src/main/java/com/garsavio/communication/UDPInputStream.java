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
	int position = 0;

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
		// A read waits for the next datagram once the last one is used up; copying starts at
		// off and is limited to len bytes.
		if (this.buffer == null || position >= this.buffer.length) {
			this.buffer = socket.RecievePacket();
			position = 0;
		}
		// no packet could be received
		if (this.buffer == null)
			return -1;
		// Copies at most len bytes; the rest of the datagram is left for the next read.
		int n = Math.min(this.buffer.length - position, len);
		for (int i = 0; i < n; i++)
			buffer[off + i] = this.buffer[position++];
		// Returns the number of bytes copied, which is 0 for an empty datagram rather than -1.
		return n;
	}
}
