/*
 * Starts the search process: it reads paths and versions from the command line, builds the shared
 * pool, the logger and the index managers, sets up error reporting, then serves RPC for the life
 * of the process. Each accepted connection gets one stream channel that two Rpc endpoints share:
 * one answers the main peer's queries and index commands, the other answers app-backend updates
 * and deletes. Queries go through the mixer over the remote and local index managers. Local
 * updates and deletes go straight to the local indexer and are timed.
 */
package io.tallatia.localsearch;

import com.codahale.metrics.Timer;

import io.tallatia.localsearch.diagnostics.DiagnosticsProvider;
import io.tallatia.localsearch.diagnostics.IndexMeasurementProvider;
import io.tallatia.localsearch.diagnostics.IndexMeasurementProvider.MetricNames;
import io.tallatia.localsearch.diagnostics.models.StatsResponse;
import io.tallatia.localsearch.handlers.BaseIndexManager;
import io.tallatia.localsearch.handlers.IIndexManager;
import io.tallatia.localsearch.handlers.IndexManagerMixer;
import io.tallatia.localsearch.handlers.LocalIndexManager;
import io.tallatia.localsearch.handlers.MultiIndexManager;
import io.tallatia.localsearch.localIndexer.SortedSetLocalIndexer;
import io.tallatia.localsearch.localIndexer.contracts.DeleteResourcesRequest;
import io.tallatia.localsearch.localIndexer.contracts.UpdateResourcesRequest;
import io.tallatia.localsearch.search.contracts.GetFiltersRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesRequest;
import io.tallatia.localsearch.search.contracts.SearchRequest;
import io.sentry.Sentry;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.scalasbt.ipcsocket.UnixDomainServerSocket;
import org.scalasbt.ipcsocket.Win32NamedPipeServerSocket;

public class Main {
	static Logger logger;
	static RpcLogWriter logWriter;
	static ThreadPoolExecutor threadPool;

	private static Rpc mainRpc;
	private static IIndexManager indexManager;
	private static IIndexManager localIndexManager;
	private static SortedSetLocalIndexer localIndexer;
	private static IndexManagerMixer mixedHandler;
	private static IndexMeasurementProvider metricTracker;

	public static void main(String[] args) throws Exception {
		// Only the first three arguments are required; with four, the release version is set but
		// the environment stays debug.
		if (args.length < 3) {
			throw new Exception("missing arguments. Must provide indices-dir, rpc-path, remote-index-version, [app-version, environment]");
		}

		String indicesDir = args[0];
		String rpcSocket = args[1];
		String remoteIndexVersion = args[2];

		String releaseVersion = args.length >= 4 ? args[3] : "0.0.0";
		String environment = args.length >= 5 ? args[4] : "debug";

		// The pool and logger must exist first, since the managers below take them in their
		// constructors.
		initThreadPool();
		initLog();
		indexManager = new MultiIndexManager(logger, indicesDir, threadPool, remoteIndexVersion);
		localIndexer = new SortedSetLocalIndexer(indicesDir, logger);
		localIndexManager = new LocalIndexManager(localIndexer, threadPool, logger);
		metricTracker = new IndexMeasurementProvider(logger);
		mixedHandler = new IndexManagerMixer(indexManager, localIndexManager, metricTracker);

		initSentry(releaseVersion, environment);

		initRpc(rpcSocket);
	}

	private static void initSentry(String appVersion, String environment) {
		Sentry.init(options -> {
		// The DSN is a setting; with no SENTRY_DSN the empty string leaves Sentry off.
		options
			.setDsn(System.getenv().getOrDefault("SENTRY_DSN", ""));
		options.setTracesSampleRate(0.5);
		options.setDebug(false);
		options.setEnvironment(environment);
		options.setRelease(appVersion);
		});
	}

	/**
	 * When os.name is absent it reads as empty, so a Unix domain socket is used.
	 */
	static final boolean isWin =
		System.getProperty("os.name", "").toLowerCase().startsWith("win");

	/**
	 * Grows as needed. It is shared by RPC dispatch, the index managers, the facet counts that a
	 * handler waits for, and every connection's reader loop, which holds a thread for as long as
	 * its connection lasts, so a fixed number of workers could all be waiting.
	 */
	private static void initThreadPool() {
		threadPool = (ThreadPoolExecutor)Executors.newCachedThreadPool();
	}


	private static ServerSocket newServerSocket(String socketName) throws IOException {
		// On Windows the name is a named pipe path; elsewhere it is a Unix socket file path.
		return isWin ? new Win32NamedPipeServerSocket(socketName, false) : new UnixDomainServerSocket(socketName);
	}

	private static void initRpc(String socketFileName) throws Exception {
		ServerSocket serverSocket = newServerSocket(socketFileName);

		while (true) {
			// Setup for a connection runs on this thread, but serving it does not: once the
			// channel's reader starts on the pool, the loop goes back to accept the next client.
			Socket clientSocket = serverSocket.accept();

			logger.info("client connected to rpc");

			StreamRpcChannel channel = new StreamRpcChannel(threadPool, clientSocket);
			// mainRpc is replaced on every connection; it answers only messages whose source is
			// main and whose target is local-search.
			mainRpc = new Rpc(channel, "local-search", "main");
			mainRpc.setHandler("indexer.setlinks", Link[].class, o -> mixedHandler.setLinks(o));
			// Shutdown closes both the remote index manager, cast to BaseIndexManager, and the
			// local indexer, then replies with a null result.
			mainRpc.setHandler("indexer.shutdown", Object.class, o -> {
				((BaseIndexManager)indexManager).close();
				localIndexer.close();
				return null;
			});
			mainRpc.setHandler("query.search", SearchRequest.class, req -> mixedHandler.search(req));
			mainRpc.setHandler("query.get", GetResourceRequest.class, req -> mixedHandler.getResource(req));
			mainRpc.setHandler("query.getfilters", GetFiltersRequest.class, o -> mixedHandler.getFilters(o));
			mainRpc.setHandler("query.getbyexternal", GetByExternalIdRequest.class, o -> mixedHandler.getResourceByExternalId(o));
			mainRpc.setHandler("query.list", ListResourcesRequest.class, o -> mixedHandler.listResources(o));
			mainRpc.setHandler("indexer.unload", Object.class, o -> mixedHandler.unloadIndex());
			mainRpc.setHandler("indexer.reload", Object.class, o -> mixedHandler.reloadIndex());
			mainRpc.setHandler("indexer.status", Object.class, o -> mixedHandler.getStatus());
			mainRpc.setHandler("indexer.update", UpdateResourcesRequest.class, r -> Main.handleLocalIndexUpdate(r));
			mainRpc.setHandler("indexer.delete", DeleteResourcesRequest.class, r -> Main.handleLocalIndexDeletion(r));
			mainRpc.setHandler("indexer.stats", Object.class, o -> buildStats());
			logWriter.bind(mainRpc);
			// The first handle on a channel starts its reader loop; the second only adds another
			// listener, and each Rpc drops messages addressed to the other.
			mainRpc.handle(threadPool);

			Rpc appRpc = new Rpc(channel, "local-search", "app-backend");
			appRpc.setHandler("localsearch.update", UpdateResourcesRequest.class, r -> Main.handleLocalIndexUpdate(r));
			appRpc.setHandler("localsearch.delete", DeleteResourcesRequest.class, r -> Main.handleLocalIndexDeletion(r));
			// This bind replaces the one to mainRpc, so log batches go out through appRpc,
			// addressed to app-backend.
			logWriter.bind(appRpc);
			appRpc.handle(threadPool);


			// The ping is fire-and-forget: no pending entry is kept and no reply is awaited.
			mainRpc.invoke("connection.ping", true);
		}
	}

	/**
	 * Collects per-endpoint timings, CPU, GC, heap and thread figures, plus index and local
	 * directory stats, for indexer.stats.
	 */
	private static StatsResponse buildStats() {
		StatsResponse ret = new StatsResponse();
		ret.endpoints = metricTracker.getStats();
		ret.cpu = DiagnosticsProvider.getCpuStats();
		ret.gc = DiagnosticsProvider.GetGCStats();
		ret.heap = DiagnosticsProvider.getHeapStats();
		ret.threads = DiagnosticsProvider.getThreadUsageStats();
		ret.indices = mixedHandler.getIndexStats();
		ret.localIndexDir = localIndexer.getDirectoryStats();

		return ret;
	}

	private static boolean handleLocalIndexUpdate(UpdateResourcesRequest req) throws Exception {
		// The timer context closes when the block exits, so the recorded time covers the update
		// plus the 50 ms pause, and a time is still recorded when update throws.
		try (Timer.Context ctx = metricTracker.time(metricTracker.metricPrefix("local"), MetricNames.UPDATE_INDEX_RESOURCES)) {
			localIndexer.update(req);

			Thread.sleep(50);
			return true;
		}
	}

	private static boolean handleLocalIndexDeletion(DeleteResourcesRequest req) throws Exception {
		try (Timer.Context ctx = metricTracker.time(metricTracker.metricPrefix("local"), MetricNames.DELETE_INDEX_RESOURCES)) {
			localIndexer.delete(req);
			return true;
		}
	}

	private static void initLog() {
		// One RpcLogWriter serves every logger; until a connection binds it, records only
		// accumulate.
		logWriter = new RpcLogWriter();
		LogWriter[] writers = new LogWriter[] {
			logWriter
		};

		logger = new Logger(writers);
	}
}
