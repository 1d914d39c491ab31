package com.garsavio.rpc;

import com.garsavio.util.PacketQueue;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A call: method name and parameters, as
 * {@code <methodCall id="7"><methodName>Syn</methodName><params>...</params></methodCall>}.
 */
public class RpcMethodCall extends RpcMessage {

	public String methodName;

	public RpcMethodCall() {
	}

	public RpcMethodCall(int messageId, String methodName, Object... parameters) {
		this.messageId = messageId;
		this.methodName = methodName;
		this.parameters.addAll(Arrays.asList(parameters));
	}

	/** Frames calls in a byte stream. */
	public static PacketQueue.Parser.Builder getParser() {
		return new PacketQueue.Parser.Builder().startsWith("<methodCall").endsWith("</methodCall>");
	}

	/**
	 * Reads one message: a call, or a response (RpcMethodResponse or RpcErrorResponse).
	 */
	public static RpcMessage parse(InputStream in) throws IOException {
		Element root = RpcMessage.readDocument(in);
		String tag = root.getTagName();
		if (tag.equals("methodCall")) {
			RpcMethodCall call = new RpcMethodCall();
			call.messageId = readId(root);
			Element name = child(root, "methodName");
			call.methodName = name != null ? name.getTextContent().trim() : null;
			call.parameters = readParams(child(root, "params"));
			return call;
		}
		if (tag.equals("methodResponse"))
			return RpcMethodResponse.read(root);
		throw new IOException("Malformed message: unknown element " + tag);
	}

	@Override
	public String serialize() {
		StringBuilder out = new StringBuilder();
		out.append("<methodCall id=\"").append(messageId).append("\"><methodName>")
				.append(escape(methodName)).append("</methodName>");
		writeParams(out, parameters);
		out.append("</methodCall>\n");
		return out.toString();
	}
}
