package com.garsavio.rpc;

import java.util.Properties;

/**
 * A failed call, as {@code <methodResponse id="7"><fault><value><struct>} with faultCode and
 * faultString {@code </struct></value></fault></methodResponse>}.
 */
public class RpcErrorResponse extends RpcMethodResponse {

	public final int code;
	/** May be null. */
	public final String message;

	public RpcErrorResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/** Returns the error response already serialised. */
	public static String create(int messageId, int code, String message) {
		RpcErrorResponse response = new RpcErrorResponse(code, message);
		response.messageId = messageId;
		return response.serialize();
	}

	@Override
	public String serialize() {
		Properties fault = new Properties();
		fault.put("faultCode", code);
		if (message != null)
			fault.put("faultString", message);
		StringBuilder out = new StringBuilder();
		out.append("<methodResponse id=\"").append(messageId).append("\"><fault>");
		writeValue(out, fault);
		out.append("</fault></methodResponse>\n");
		return out.toString();
	}
}
