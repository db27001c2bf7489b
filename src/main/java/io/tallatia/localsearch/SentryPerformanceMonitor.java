/*
 * Wraps a callable in a Sentry transaction so its duration and outcome are reported. The
 * transaction starts before the call and is marked OK, or INTERNAL_ERROR with the exception
 * attached. It is finished in the finally block on both paths, and the caller sees the callable's
 * own exception unchanged.
 */
package io.tallatia.localsearch;

import io.sentry.ITransaction;
import io.sentry.Sentry;
import io.sentry.SpanStatus;

import java.util.concurrent.Callable;

/**
 * Times a piece of work as a Sentry transaction.
 */
public class SentryPerformanceMonitor {
	/**
	 * Runs the callable inside a transaction of that name and operation and returns its result.
	 * Its exception is rethrown; the transaction is finished either way.
	 */
	public static <T> T track(String name, String operation, Callable<T> callable) throws Exception {
		ITransaction transaction = Sentry.startTransaction(name, operation);
		try {
			T result = callable.call();
			transaction.setStatus(SpanStatus.OK);
			return result;
		} catch (Exception e) {
			transaction.setThrowable(e);
			transaction.setStatus(SpanStatus.INTERNAL_ERROR);
			throw e;
		} finally {
			transaction.finish();
		}
	}
}
