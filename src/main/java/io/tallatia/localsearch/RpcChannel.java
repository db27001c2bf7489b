/*
 * Transport for JSON messages: send one out, or register a consumer for every incoming message.
 */
package io.tallatia.localsearch;

import com.google.gson.JsonElement;

import java.util.function.Consumer;

public interface RpcChannel {
	void send(JsonElement msg) throws Exception;
	void listen(Consumer<JsonElement> handler) throws Exception;
}
