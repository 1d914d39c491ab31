package com.garsavio.rpc;

import com.garsavio.util.PacketQueue;

import org.w3c.dom.Element;

import java.io.IOException;
import java.util.Properties;

/**
 * A result, as {@code <methodResponse id="7"><params><param><value>...</value></param></params></methodResponse>}.
 */
public class RpcMethodResponse extends RpcMessage {

	public static RpcMethodResponse create(Object result) {
		RpcMethodResponse response = new RpcMethodResponse();
		response.parameters.add(result);
		return response;
	}

	public static PacketQueue.Parser.Builder getParser() {
		return new PacketQueue.Parser.Builder().startsWith("<methodResponse").endsWith("</methodResponse>");
	}

	public Object getResult() {
		return parameters.isEmpty() ? null : parameters.get(0);
	}

	@Override
	public String serialize() {
		StringBuilder out = new StringBuilder();
		out.append("<methodResponse id=\"").append(messageId).append("\">");
		writeParams(out, parameters);
		out.append("</methodResponse>\n");
		return out.toString();
	}

	static RpcMethodResponse read(Element root) throws IOException {
		Element fault = child(root, "fault");
		RpcMethodResponse response;
		if (fault != null) {
			Object value = readValue(child(fault, "value"));
			Properties struct = value instanceof Properties ? (Properties) value : new Properties();
			Object code = struct.get("faultCode");
			response = new RpcErrorResponse(code instanceof Integer ? (Integer) code : 0,
					(String) struct.get("faultString"));
		} else {
			response = new RpcMethodResponse();
			response.parameters = readParams(child(root, "params"));
		}
		response.messageId = readId(root);
		return response;
	}
}
