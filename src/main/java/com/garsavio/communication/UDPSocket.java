package com.garsavio.communication;

import com.garsavio.interfaces.Connection;
import com.garsavio.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Implementation to handle UDP, based on sockets.
 * 
 */
public class UDPSocket implements Connection {
	InetAddress address;
	int remotePort;
	int port;
	static final boolean isEnabled = true;
	static final int PACKET_SIZE = 5000;
	DatagramSocket socket = null;

	/**
	 * Creates a UDPSocket instance.
	 * 
	 * @param inetAddress
	 *            address
	 * @param port
	 *            port
	 */
	public UDPSocket(InetAddress inetAddress, int port) {
		address = inetAddress;
		// Both ports start equal; remotePort changes to the sender's port after each received
		// packet so replies go back to it.
		remotePort = port;
		this.port = port;
	}

	/**
	 * Return copy of buffer.
	 * 
	 * @param buffer
	 * @param length
	 * @return copied buffer
	 */
	private byte[] copyOf(byte[] buffer, int length) {
		byte[] output = new byte[length];
		System.arraycopy(buffer, 0, output, 0, length);
		return output;
	}

	/**
	 * Listens for next packet.
	 * 
	 * @return received packet
	 */
	public byte[] RecievePacket() {
		byte[] out = null;
		// A fresh socket is bound to the local port for every receive and closed afterwards, so
		// packets arriving between calls are not received.
		socket = null;

		try {
			socket = new DatagramSocket(port);
			byte[] message = new byte[PACKET_SIZE];

			DatagramPacket incomingPacket = new DatagramPacket(message,
					message.length);
			// Blocks until a datagram arrives; datagrams longer than PACKET_SIZE are cut to 5000
			// bytes.
			socket.receive(incomingPacket);

			InetAddress remoteAddress = incomingPacket.getAddress();
			// The sender becomes the target for the next SendPacket.
			this.address = remoteAddress;
			this.remotePort = incomingPacket.getPort();

			Log.log("Received from: "
					+ incomingPacket.getAddress().getHostName(), 1);

			// Trims to the received length, e.g. a 120-byte datagram gives a 120-byte array
			// instead of 5000.
			out = copyOf(incomingPacket.getData(), incomingPacket.getLength());
			socket.close();
		} catch (IOException ioex) {
			if (socket != null) {
				socket.close();
				socket = null;
			}
			System.out.println(ioex);
			out = null;
		}
		return out;
	}

	/**
	 * Send a message to pre-configured address..
	 * 
	 * @param buffer
	 *            the data to send
	 * @throws Exception
	 */
	public void SendPacket(byte[] buffer) throws Exception {
		try {
			// Sends use an unbound socket on an ephemeral local port, not the listening port.
			socket = new DatagramSocket();
			InetSocketAddress remoteAddress = new InetSocketAddress(address,
					remotePort);

			byte[] message = new byte[PACKET_SIZE];
			DatagramPacket outgoingPacket = new DatagramPacket(message,
					message.length, remoteAddress);

			// Payloads of PACKET_SIZE bytes or more are rejected, so at most 4999 bytes are sent.
			if (buffer.length >= PACKET_SIZE)
				throw new Exception("Message exceeds " + PACKET_SIZE + " Bytes.");

			// setData replaces the preallocated array, so only the payload's own length is sent.
			outgoingPacket.setData(buffer);

			socket.send(outgoingPacket);

			socket.close();
			Log.log("Sent to " + remoteAddress.getHostName() + " ---> " + new String(buffer),
					1);

		} catch (java.io.IOException e) {
			if (socket != null)
				socket.close();
			System.out.println(e);
		}
	}

	/**
	 * Closes the socket.
	 */
	@Override
	public void close() {
		// Calling close twice does nothing on the second call.
		if (socket != null && !socket.isClosed()) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * Returns the InputStream to read from.
	 */
	@Override
	public InputStream getInputStream() {
		// Every call returns a new stream around this socket.
		return new UDPInputStream(this, this);
	}

	/**
	 * Returns the OutputStream to write to.
	 */
	@Override
	public OutputStream getOutputStream() {
		return new UDPOutputStream(this, this);
	}

}
