/*
 * Batches log records and sends each batch to the bound Rpc as one async log.write call, one
 * second after the first record of that batch.
 */
package io.tallatia.localsearch;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class RpcLogWriter implements LogWriter {
	private Rpc rpc;
	private ArrayList<LogRecord> records;
	private Boolean pendingTimer = false;
	public RpcLogWriter() {
		this.records = new ArrayList<LogRecord>();
	}

	public synchronized void bind(Rpc rpc) {
		this.rpc = rpc;
	}

	public synchronized void write(LogRecord r) {
		this.records.add(r);
		// Before bind, records pile up with no timer; the first write after bind schedules the
		// flush that sends them all.
		if (this.pendingTimer || this.rpc == null) return;
		
		this.pendingTimer = true;
		CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS).execute(() -> {
			ArrayList<LogRecord> trecords = null;
			synchronized(this) {
				this.pendingTimer = false;
				trecords = this.records;
				// The list is swapped under the lock, so records written during the send start a
				// new batch.
				this.records = new ArrayList<LogRecord>();
			}
			try {
				rpc.invoke("log.write", true, trecords);
			} catch (Exception e) {
				Sentry.captureException(e);
			}
		});
	}
}
