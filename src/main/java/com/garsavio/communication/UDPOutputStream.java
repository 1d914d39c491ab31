package com.garsavio.communication;

import com.garsavio.util.Log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation to handle UDP output stream.
 * 
 */
public class UDPOutputStream extends OutputStream {
	UDPSocket socket;
	byte[] buffer = null;
	int bufferLength = 0;

	/**
	 * Creates a UDPOutputStream instance.
	 * 
	 * @param udpSocket
	 *            the owning UDP socket
	 * @param socket
	 *            UDPSocket to write to
	 */
	public UDPOutputStream(UDPSocket udpSocket, UDPSocket socket) {
		super();
		this.socket = socket;
	}

	/**
	 * Return copy of buffer.
	 * 
	 * @param buffer
	 * @param length
	 * @return copy of buffer
	 */
	private byte[] copyOf(byte[] buffer, int length) {
		byte[] output = new byte[length];
		System.arraycopy(buffer, 0, output, 0, length);
		return output;
	}

	/**
	 * Using this method, all data held in the allocated bufer is send.
	 */
	@Override
	public void flush() {
		try {
			if (buffer != null) {
				// Sends only the bytes written so far as a single datagram; nothing is sent if
				// nothing was written.
				socket.SendPacket(copyOf(buffer, bufferLength));
			}
		} catch (Exception e) {
			Log.logError(e);
		} finally {
			buffer = null;
			bufferLength = 0;
		}
	}

	/**
	 * Writes to internal buffer.
	 */
	@Override
	public void write(int b) throws IOException {
		if (buffer == null) {
			// The buffer is created lazily, on the first write after each flush.
			buffer = new byte[socket.PACKET_SIZE];
			bufferLength = 0;
		}
		// Writing beyond 5000 bytes fails here, but SendPacket also refuses exactly 5000, so the
		// largest message that can be sent is 4999 bytes.
		if (bufferLength >= socket.PACKET_SIZE)
			throw new IOException("UDPOutputStream buffer size exceeded.");
		buffer[bufferLength++] = (byte) b;
	}
}
