package com.garsavio.rpc;

/**
 * The name the Replay methods use for an RPC method; the same type as interfaces.RpcMethod.
 */
public interface RpcMethod extends com.garsavio.interfaces.RpcMethod {
}
