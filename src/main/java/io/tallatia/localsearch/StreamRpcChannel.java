/*
 * Frames JSON messages over a socket. Each outgoing message is wrapped in an rpc envelope and
 * ended with a form feed. A single reader task on the executor splits incoming text at form feeds,
 * parses each frame and passes it to every registered consumer. The reader runs until end of
 * stream or the first failure, then closes the socket.
 */
package io.tallatia.localsearch;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class StreamRpcChannel implements RpcChannel {
	private OutputStreamWriter output;
    private Gson gson;
    private CopyOnWriteArrayList<Consumer<JsonElement>> handlers;
    private boolean listening = false;
    private BufferedReader buf;
	private Executor executor;
	private Socket socket;

	StreamRpcChannel(Executor exec, Socket sock) throws IOException {
        this.gson = new Gson();
        this.buf = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		this.output = new OutputStreamWriter(sock.getOutputStream());
		this.handlers = new CopyOnWriteArrayList<Consumer<JsonElement>>();
		this.executor = exec;
		this.socket = sock;
    }

	/**
	 * Synchronized so that frames written from several threads never interleave.
	 */
	public synchronized void send(JsonElement msg) throws IOException {
		JsonObject env = new JsonObject();
		// The envelope carries the type and data fields that Rpc parses from incoming messages.
		env.add("data", msg);
		env.add("type", new JsonPrimitive("rpc"));
		this.output.write(env.toString());
		this.output.write(12);
		this.output.flush();
	}

	public synchronized void listen(Consumer<JsonElement> handler) {
		handlers.add(handler);

		// Later calls only add a consumer; the loop that is already running picks it up at the
		// next message.
		if (this.listening)
			return;

		this.listening = true;
		CompletableFuture.runAsync(
			() -> {
				try {
					StringBuilder b = new StringBuilder();
					try {
					while (true) {
						
							b.setLength(0);
			
							int x = this.buf.read();
			
							// messages are delimited by a form feed character
							while (x != 12) {
								// end of stream: the peer has disconnected
								if (x == -1) return;
								b.append((char)x);
								x = this.buf.read();
							}
							JsonElement next = this.gson.fromJson(b.toString(), JsonObject.class);
							for (int i = 0; i < handlers.size(); i++) {
								// Consumers run on the reader thread, and Rpc's consumer only
								// queues a pool task, so reading goes on at once.
								handlers.get(i).accept(next);
							}
						}
				} catch (Exception e) {
					// A parse or consumer failure ends the loop, because the catch sits outside
					// it; failures whose message contains "109" are not reported.
					String message = e.getMessage();
					if (message == null || !message.contains("109"))
					Sentry.captureException(e);
				}
				} finally {
					// This also runs at end of stream, since the return inside the loop still
					// passes through this finally.
					safeCloseSocket();
				}
			}, this.executor);
	}

	private void safeCloseSocket() {
		try {
			this.socket.close();
		} catch (Exception e) {
			Sentry.captureException(e);
		}
	}
}
