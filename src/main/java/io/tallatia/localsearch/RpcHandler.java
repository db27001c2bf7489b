/*
 * Callback for one RPC method; its return value becomes the result in the reply.
 */
package io.tallatia.localsearch;

@FunctionalInterface
public interface RpcHandler<T> {
	Object handle(T args) throws Exception;
}
