/*
 * Typed request and reply layer over an RpcChannel. Incoming messages go to the executor and are
 * dispatched by kind. A result completes the future that invoke stored under the same id. An
 * invoke is decoded into its handler's registered class, run, and answered unless it is marked
 * async. Endpoints that share one channel are told apart by their source and target names.
 */
package io.tallatia.localsearch;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class Rpc {
	Gson gson = new Gson(); 

	class HandleRecord {
		Class type;
		RpcHandler handler;
	}
	/**
	 * Entries live from invoke until the matching result arrives; async invokes never add one.
	 */
	private Hashtable<String, PendingInvoke> pendingInvokes = new Hashtable<String, PendingInvoke>();
	private Hashtable<String, HandleRecord> handleTable = new Hashtable<String, HandleRecord>();
	private RpcChannel channel;
  private String source;
	private String target;
	
	public Rpc(RpcChannel channel, String source, String target) {
		this.channel = channel;
		this.source = source;
		this.target = target;
	}

	public Rpc(RpcChannel channel) {
		this.channel = channel;
	}

	public void handle(Executor executor) throws IOException, Exception {
		// Each message runs as its own pool task, so handlers on one connection can run
		// concurrently and replies may leave out of order.
		this.channel.listen(msg -> { executor.execute(() -> onmessage(msg)); });
	}

	private void onmessage(JsonElement msg) {
		try {
			MessageEnvelope ev = gson.fromJson(msg, MessageEnvelope.class);
			String s = ev.type;
			if (s == null) return;
			if (!s.equals("rpc")) return;
			RpcMessage m = ev.data;
			// The peer's target must be our source and its source our target; with source
			// local-search and target main, a message from app-backend is dropped here.
			if (!this.source.equals(m.target) || !this.target.equals(m.source)) return;

			if (m.type.equals("rpc-result")) {
				PendingInvoke pi = null;
				synchronized(this.pendingInvokes) {
					pi = this.pendingInvokes.get(m.id);
					this.pendingInvokes.remove(m.id);
				}
				// A result whose id is unknown or already taken is ignored.
				if (pi == null) return;

				if (m.error != null) {
					pi.future.completeExceptionally(new Exception("Invoke failed: " + m.error));
				} else {
					// invoke always sets pi.type to Object.class, so the result is decoded into
					// generic Gson values.
					pi.future.complete(this.gson.fromJson(m.result, pi.type));
				}
			}

			if (m.type.equals("rpc-invoke")) {
				String error = null;
				Object result = null;
				try {
					HandleRecord hrecord = this.handleTable.get(m.method);
					Object param = null;
					// With an empty argument array the handler receives null; only the first
					// argument is decoded and any others are ignored.
					if (m.arguments.getAsJsonArray().size() > 0) {
						param = this.gson.fromJson(m.arguments.getAsJsonArray().get(0), hrecord.type);
					}
					// An unknown method leaves hrecord null, so this throws and the reply carries
					// the exception text as its error.
					result = hrecord.handler.handle(param);
				} catch (Exception e) {
					Sentry.captureException(e);
					error = e.toString();
				}
				// An async invoke gets no reply, even when it fails; a reply that cannot be sent
				// is dropped.
				if (!m.async) {
					try {
						this.sendInvokeResultMessage(m.id, result, error);
					} catch (Exception e) { }
				}
			}
		} catch (Exception e) {
			Sentry.captureException(e);
		}
	}

	public <T> void setHandler(String method, Class<T> t, RpcHandler<T> callback) {
		synchronized (this) {
			HandleRecord r = new HandleRecord();
			r.handler = callback;
			r.type = t;
			this.handleTable.put(method, r);
		}
	}

	public <T> CompletableFuture<T> invoke(String method, Boolean async, Object... objects) throws Exception {
		String id = UUID.randomUUID().toString();
		PendingInvoke pi = null;
		if (!async) {
			pi = new PendingInvoke();
			pi.future = new CompletableFuture<T>();
			pi.type = Object.class;
			synchronized(this) {
				this.pendingInvokes.put(id, pi);
			}
		}
		sendInvokeMessage(id, method, async, objects);
		return pi == null ? CompletableFuture.completedFuture(null) : pi.future;
	}

	class PendingInvoke {
		CompletableFuture future;
		Class type;
	}

	class MessageEnvelope {
		public String type;
		public RpcMessage data;
	}

	class RpcMessage {
		public String source;
		public String target;
		public String type;
		public String method;
		public JsonElement arguments;
		public boolean async;
		public JsonElement result;
		public JsonElement error;
		public String id;
	}

	private synchronized void sendRpcMessage(RpcMessage msg) throws Exception {
		msg.source = this.source;
		msg.target = this.target;
		this.channel.send(gson.toJsonTree(msg));
	}

	private void sendInvokeMessage(String id, String method, boolean async, Object[] args) throws Exception {
		RpcMessage msg = new RpcMessage();
		msg.id = id;
		msg.type = "rpc-invoke";
		msg.method = method;
		msg.async = async;
		msg.arguments = gson.toJsonTree(args);
		this.sendRpcMessage(msg);
  }
  
  private void sendInvokeResultMessage(String rid, Object result, String error) throws Exception {
	RpcMessage msg = new RpcMessage();
	msg.id = rid;
	msg.type = "rpc-result";
	// A null result or error is left out of the JSON, since Gson omits null fields by default.
	msg.result = result != null ? this.gson.toJsonTree(result) : null;
	msg.error = error != null ? this.gson.toJsonTree(error) : null;
	this.sendRpcMessage(msg);
  }

}
