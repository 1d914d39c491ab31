package com.garsavio.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Splits a byte stream into packets. Each registered parser names the text a packet starts with
 * and the text it ends with; bytes outside any packet (whitespace, an XML declaration) are
 * dropped. Packets are decoded as UTF-8 and queued oldest first; past the capacity the oldest
 * packet is dropped.
 */
public class PacketQueue {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Marks where a packet starts and ends. */
	public static class Parser {
		final byte[] start;
		final byte[] end;

		Parser(String start, String end) {
			this.start = start.getBytes(UTF8);
			this.end = end.getBytes(UTF8);
		}

		public static class Builder {
			private String start;
			private String end;

			public Builder startsWith(String text) {
				start = text;
				return this;
			}

			public Builder endsWith(String text) {
				end = text;
				return this;
			}

			public Parser build() {
				return new Parser(start, end);
			}
		}
	}

	private final int capacity;
	private final List<Parser> parsers = new ArrayList<Parser>();
	private final LinkedList packets = new LinkedList();
	private byte[] pending = new byte[0];

	/**
	 * @param capacity the most packets kept
	 */
	public PacketQueue(int capacity) {
		this.capacity = capacity;
	}

	public void register(Parser parser) {
		parsers.add(parser);
	}

	/** The live queue of complete packets (Strings), oldest first. */
	public LinkedList getPackets() {
		return packets;
	}

	public void append(byte[] buffer, int length) {
		ByteArrayOutputStream joined = new ByteArrayOutputStream(pending.length + length);
		joined.write(pending, 0, pending.length);
		joined.write(buffer, 0, length);
		byte[] data = joined.toByteArray();
		int pos = 0;
		while (true) {
			// the earliest packet start of any parser
			int start = -1;
			Parser parser = null;
			for (Parser p : parsers) {
				int at = indexOf(data, p.start, pos);
				if (at >= 0 && (start < 0 || at < start)) {
					start = at;
					parser = p;
				}
			}
			if (parser == null) {
				// keep only a tail that may begin a packet start
				int keep = 0;
				for (Parser p : parsers)
					keep = Math.max(keep, p.start.length - 1);
				pos = Math.max(pos, data.length - keep);
				break;
			}
			int end = indexOf(data, parser.end, start + parser.start.length);
			if (end < 0) {
				pos = start;
				break;
			}
			end += parser.end.length;
			packets.add(new String(data, start, end - start, UTF8));
			while (packets.size() > capacity)
				packets.removeFirst();
			pos = end;
		}
		pending = Arrays.copyOfRange(data, pos, data.length);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
