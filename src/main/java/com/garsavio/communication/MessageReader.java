package com.garsavio.communication;

import com.garsavio.rpc.RpcMessage;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;
import com.garsavio.util.PacketQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles received RpcMessages.
 * 
 */
public class MessageReader {
	private byte[] readBuffer;
	private PacketQueue packetQueue;

	private boolean corrupted;
	private InputStream inputStream;
	private boolean clearMultiplePackets;
	private String charsetName;

	/**
	 * Reads from input stream.
	 * 
	 * @param inputStream
	 *            input stream
	 */
	public MessageReader(InputStream inputStream) {
		corrupted = false;
		clearMultiplePackets = true;
		// Holds one read of up to 65535 bytes; the reads below never ask for more than this.
		readBuffer = new byte[65535];
		packetQueue = null;
		this.inputStream = null;

		// Incoming bytes are split into packets by the queue; both method calls and method
		// responses can be recognised.
		packetQueue = new PacketQueue(5000);
		packetQueue.register(RpcMethodCall.getParser().build());
		packetQueue.register(RpcMethodResponse.getParser().build());

		this.inputStream = inputStream;
		this.charsetName = "UTF-8";
	}

	/**
	 * Closes the connection.
	 */
	public void Close() {
		try {
			// Close errors are ignored; the stream is dropped in any case, so later reads fail
			// with NullPointerException.
			inputStream.close();
		} catch (Exception ex) {

		} finally {

			inputStream = null;
		}
	}

	/**
	 * Gets the next received message.
	 * 
	 * @return received RpcMessage
	 * @throws IOException
	 */
	public RpcMessage ReadIncomingMessage() throws IOException {
		return ToCall(ReadIncomingMessageReturnString());
	}

	/**
	 * Gets the next received message as a string.
	 * 
	 * @return string of received message
	 * @throws IOException
	 */
	public String ReadIncomingMessageReturnString() throws IOException {
		String packet = null;

		// Blocks and keeps reading until the queue holds at least one complete packet.
		while (packetQueue.getPackets().isEmpty()) {

			int numberRead = 0;
			numberRead = inputStream.read(readBuffer, 0, 65535);

			// End of stream marks the reader corrupted and yields null, which ToCall passes on as
			// a null message.
			if (numberRead == -1 || readBuffer[0] == 0xffff) {
				corrupted = true;
				return null;
			}

			// Only numberRead bytes are appended, so stale bytes left from an earlier, longer read
			// are not included.
			packetQueue.append(readBuffer, numberRead);

		}
		// By default only the newest packet is kept and any older queued packets are discarded;
		// otherwise packets are returned oldest first.
		if (clearMultiplePackets) {

			packet = (String) packetQueue.getPackets().getLast();
			packetQueue.getPackets().clear();

		} else {

			packet = (String) packetQueue.getPackets().getFirst();
			packetQueue.getPackets().removeFirst();

		}

		return packet;
	}

	/**
	 * Parses a string to rpc call.
	 * 
	 * @param data
	 *            input
	 * @return parsed Rpc call
	 * @throws IOException
	 */
	public RpcMessage ToCall(String data) throws IOException {
		if (data == null) {
			return null;
		}
		byte[] bytes;
		// Encodes with the reader's charset, UTF-8, before parsing; every message is parsed as a
		// method call.
		bytes = data.toString().getBytes(this.charsetName);
		return RpcMethodCall.parse(new ByteArrayInputStream(bytes));
	}

	/**
	 * Returns information if message is corrupted.
	 * 
	 * @return true if message is corrupted
	 */
	public boolean isCorrupted() {
		return corrupted;
	}

	/**
	 * Determines if multiple packets should be cleared when a packet is read.
	 * 
	 * @param clearMultiplePackets
	 */
	public void setClearMultiplePackets(boolean clearMultiplePackets) {
		this.clearMultiplePackets = clearMultiplePackets;
	}
}
