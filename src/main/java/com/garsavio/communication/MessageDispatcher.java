package com.garsavio.communication;

import com.garsavio.interfaces.RpcMethod;
import com.garsavio.rpc.RpcErrorResponse;
import com.garsavio.rpc.RpcMessage;
import com.garsavio.rpc.RpcMethodCall;
import com.garsavio.rpc.RpcMethodResponse;
import com.garsavio.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Dispatcher for RPC-methods.
 * 
 */
public class MessageDispatcher {

	private Map rpcMethods;

	/**
	 * Creates a MessageDispatcher instance.
	 */
	public MessageDispatcher() {
		rpcMethods = new HashMap();
	}

	/**
	 * Searches corresponding rpcMethod.
	 * 
	 * @param name
	 *            the name of method
	 * @return matching RPCMethod or null if not found
	 */
	private RpcMethod getRpcMethodByName(String name) {
		// Names are matched case-insensitively because RegisterRpcMethod stores every key
		// lower-cased; a null name throws NullPointerException here.
		if (rpcMethods.containsKey(name.toLowerCase()))
			return (RpcMethod) rpcMethods.get(name.toLowerCase());
		return null;
	}

	/**
	 * Dispatches call and get response.
	 * 
	 * @param call
	 *            corresponding call
	 * @return string response
	 * @throws IOException
	 */
	public String Dispatch(RpcMessage call) throws IOException {
		return Dispatch(call, false);
	}

	/**
	 * Dispatches call and gets response.
	 * 
	 * @param call
	 *            corresponding call
	 * @return string response
	 * @throws IOException
	 */
	public String Dispatch(RpcMessage call, boolean suppressResponse)
			throws IOException {
		String response = null;
		// Only method calls are dispatched; any other message type is logged and answered with a
		// null response.
		if (call instanceof RpcMethodCall) {
			RpcMethodCall methodCall = (RpcMethodCall) call;
			RpcMethod rpcMethod = getRpcMethodByName(methodCall.methodName);
			if (rpcMethod == null) {
				Log.warn("Unknown Method: " + methodCall.methodName);
				// With suppressResponse set, an unknown method is only logged and nothing is sent
				// back.
				if (!suppressResponse) {
					RpcMethodResponse methodResponse = RpcMethodResponse
							.create("Unknown Method: " + methodCall.methodName);
					methodResponse.messageId = call.messageId;
					response = methodResponse.serialize();
				}
			} else {
				try {
					Object result = rpcMethod.Call(call.parameters);
					// One-way methods such as PingMethod still run but produce no response, so the
					// caller gets null.
					if (!rpcMethod.IsOneWay()) {
						RpcMethodResponse methodResponse = RpcMethodResponse
								.create(result);
						// The response carries the call's messageId so the sender can match it to
						// its request.
						methodResponse.messageId = call.messageId;
						response = methodResponse.serialize();
					}
				} catch (Exception ex) {
					// Any exception from the method, including a failed parameter contract,
					// becomes an error response with code 1 and the exception message.
					Log.logError(String.format(
							"MethodCall %s encountered an error.",
							methodCall.methodName), ex);
					response = RpcErrorResponse.create(call.messageId,
							1,
							ex.getMessage());
				}

			}
		} else {
			Log.warn("Expected RpcMethodCall but received RpcMethodResponce.");
		}
		return response;
	}

	/**
	 * Registers a new RpcMethod.
	 * 
	 * @param methodInstance
	 *            the method to be registered
	 */
	public void RegisterRpcMethod(RpcMethod methodInstance) {
		// A second method with the same name, ignoring case, replaces the first.
		rpcMethods.put(methodInstance.GetName().toLowerCase(), methodInstance);
	}
}
