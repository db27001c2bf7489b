/*
 * Serves search, get, list, filter and stats calls from one swappable ISearchProvider that
 * subclasses build in generateSearchProvider, and guards that provider with a read/write lock.
 * Query methods hold the read lock and return empty results while the provider is null; setLinks,
 * unloadIndex and the background reload hold the write lock, so a query never sees the provider
 * half replaced. reloadIndex runs beforeIndexReload, unloadResources, generateSearchProvider and
 * afterIndexReload in that order on the thread pool. The helpers list the symlinked or junction
 * subdirectories of a folder whose names match the index version and open each one's "index"
 * folder as a Lucene directory.
 */
package io.tallatia.localsearch.handlers;

import io.tallatia.localsearch.GetByExternalIdRequest;
import io.tallatia.localsearch.GetResourceRequest;
import io.tallatia.localsearch.Link;
import io.tallatia.localsearch.Logger;
import io.tallatia.localsearch.Resource;
import io.tallatia.localsearch.SentryPerformanceMonitor;
import io.tallatia.localsearch.Win32NativeUtils;
import io.tallatia.localsearch.diagnostics.models.LinkStats;
import io.tallatia.localsearch.search.ISearchProvider;
import io.tallatia.localsearch.search.contracts.GetByExternalIdResponse;
import io.tallatia.localsearch.search.contracts.GetFiltersRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesResponse;
import io.tallatia.localsearch.search.contracts.SearchRequest;
import io.tallatia.localsearch.search.contracts.SearchResponse;
import io.sentry.Sentry;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import javax.management.RuntimeErrorException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public abstract class BaseIndexManager implements IIndexManager, Closeable {
    
    protected Logger             logger;
    protected String             baseDir;
    /**
     * Link ids from the last non-empty setLinks call; null until then, so the provider built in
     * the constructor receives null links.
     */
    protected String[]         _links;

    protected ISearchProvider    searcher;
    
    protected ReentrantReadWriteLock reloadingRwlock;
    protected Lock reloadReadLock;
    protected Lock reloadWriteLock;

    protected ThreadPoolExecutor threadPool;
    /**
     * Static, so the check-and-set of reloadingIndex is serialized across every instance of every
     * subclass, not per object.
     */
    static      Object         sync = new Object();
    protected   boolean        shutdownCalled;
    protected   boolean        reloadingIndex = false;
    private      String        indexVersion;

    final static boolean 	isWin = System.getProperty("os.name", "").toLowerCase().startsWith("win");
    
    /**
     * Builds the provider during construction, so a subclass's generateSearchProvider runs before
     * the subclass constructor body and before its field initializers; a subclass field that gets
     * an initializer would overwrite what generateSearchProvider stored there.
     */
    public BaseIndexManager(Logger logger, String baseDir, ThreadPoolExecutor threadPoolExecutor, String indexVersion) {
        this.indexVersion = indexVersion;
        this.logger = logger;
        this.baseDir = baseDir;        
        this.threadPool = threadPoolExecutor;
        this.reloadingRwlock = new ReentrantReadWriteLock();
        this.reloadReadLock = this.reloadingRwlock.readLock();
        this.reloadWriteLock = this.reloadingRwlock.writeLock();
        try {
            initIndex();
        }
        catch (Exception ex) {
            Sentry.captureException(ex);
            logger.error(ex.getMessage());
            throw new RuntimeErrorException(new Error(ex));
        }
    }
    @Override
    public Object setLinks(Link[] links) {
        // A null or empty array leaves both the stored ids and the provider unchanged.
        if (links == null || links.length==0)
            return null;

        _links = Stream.of(links).map(x -> x.id).toArray(String[] ::new);
                
        if (searcher != null) {
        	reloadWriteLock.lock();
        	try {
        	    // Checked again under the write lock because unloadIndex may have closed and
        	    // cleared the provider after the first check.
        	    if (searcher != null)
        	        searcher.setLinks(_links);
            } 
            finally {
                reloadWriteLock.unlock();
            }
        }     	
        return null;
    }

    protected static Directory getDirectory(Path dir) throws IOException {
		return FSDirectory.open(dir);
	}


	/**
	 * listFiles returns null when the path is missing or not a directory; Stream.ofNullable turns
	 * that into an empty result instead of an exception.
	 */
	private String[] listSymlinkDirectories(String path) {
        File f= new File(path);
		return Stream.ofNullable(f.listFiles(new FileFilter()
			{ 
				@Override
				public boolean accept(File pathname)
				{
					try {
						if (isWin)
							return Win32NativeUtils.isJunctionOrSymlink(pathname);
						else
							return Files.isSymbolicLink(pathname.toPath());
					} catch (IOException e) {
						Sentry.captureException(e);
						logger.warning("Failed classifying symlink. Assuming true (results duplication may occur).", e, pathname.getName());
						// An entry that cannot be classified is counted as a link, so it stays in
						// the result.
						return true;
					}
				}
			})
		)
		.flatMap(Arrays::stream)
		.map(x -> x.getName())
		.toArray(String[] ::new);
	}

	private Path[] listRemoteIndicesPaths(String path) {
		String[] remoteDirectories = listSymlinkDirectories(path);
        if (remoteDirectories == null || remoteDirectories.length==0)
            return new Path[0];
        return Stream.of(remoteDirectories)
            .filter(x -> (!x.equals("taxonomy") && !x.endsWith("-next") && x.startsWith(this.indexVersion)))
            .map(x -> Paths.get(path, x))
            .toArray(Path[] ::new);
	}

	protected Directory[] listRemoteIndices (String path) {
		Path[] remoteDirectories = listRemoteIndicesPaths(path);
        if (remoteDirectories == null || remoteDirectories.length==0)
            return new Directory[0];
         return Stream.of(remoteDirectories)
            .map(p -> {
            	try {
                    // Each matching folder's index lives in its "index" subfolder, e.g.
                    // remote/v3-a/index.
                    return getDirectory(p.resolve("index").toAbsolutePath());
                } catch (IOException e) {
                    logger.error("Could not open path as a Lucene Directory", e, p.toAbsolutePath());
                    Sentry.captureException(e);
                    // A folder that fails to open is logged and dropped by the filter below rather
                    // than failing the whole listing.
                    return null;
                }
            })
            .filter(x -> x!=null)
            .toArray(Directory[] ::new);
     }

    /**
     * Gives only the performance-tracking label: null or any casing of "cloud" gives "cloud",
     * every other value gives "local".
     */
    private String origin(String origin) {
        if (origin != null && !origin.toLowerCase().equals("cloud"))
            return "local";
        return "cloud";
    }

	@Override
	public SearchResponse search(SearchRequest req) throws Exception {
		// The read lock lets searches run in parallel with each other but blocks while a reload or
		// unload holds the write lock.
		reloadReadLock.lock();
        try {
            if (searcher == null)
                return SearchResponse.Empty();

            return SentryPerformanceMonitor.track(String.format("search([%s])", origin(req.origin)), "entire search",
                () -> {
                    return searcher.search(req);
                });
        }
        finally {
            reloadReadLock.unlock();
        }
	}

	@Override
	public Resource getResource(GetResourceRequest req) throws IOException {
		reloadReadLock.lock();
        try {
            if (searcher == null)
                return null;

            return searcher.get(req);
        }
        finally {
            reloadReadLock.unlock();
        }
	}

    @Override
    public GetByExternalIdResponse getResourceByExternalId(GetByExternalIdRequest req) throws IOException {
        reloadReadLock.lock();
        try {
            if (searcher == null)
                return new GetByExternalIdResponse();

            return searcher.getByExternalId(req);
        }
        finally {
            reloadReadLock.unlock();
        }
    }

	@Override
	public ListResourcesResponse listResources(ListResourcesRequest req) throws IOException {
		reloadReadLock.lock();
        try {
            if (searcher == null)
                return new ListResourcesResponse();

            return searcher.list(req);
        }
        finally {
            reloadReadLock.unlock();
        }
	}

	@Override
	public Map<String, Object> getFilters(GetFiltersRequest req) throws IOException, InterruptedException {
		if (req == null) req = new GetFiltersRequest();
        
        reloadReadLock.lock();
        try {
            if (searcher == null)
                return new HashMap<String, Object>();

            return searcher.aggregateFilters(req);
        }
        finally {
            reloadReadLock.unlock();
        }
    }
    
    @Override
    public String getStatus() {
        // Read without locking; reports "running" from the moment reloadIndex claims the flag
        // until the pool task's finally block clears it.
        return reloadingIndex ? "running" : "idle";
    }

	@Override
    public Boolean unloadIndex() throws IOException {
        reloadWriteLock.lock();
        try {
            // Closes the provider before unloadResources so the provider is finished with the
            // readers and directories before they are closed.
            if (this.searcher != null) {
                this.searcher.close();
                this.searcher = null;
            }
            this.unloadResources();
        }
        finally {
            reloadWriteLock.unlock();
        }
        // Returns true even when there was no provider to close.
        return true;
    }

    
    
    protected abstract ISearchProvider generateSearchProvider() throws IOException;
    protected abstract void unloadResources() throws IOException;
    protected abstract void beforeIndexReload();
    protected abstract void afterIndexReload();

    private void initIndex() throws Exception {
        this.searcher = generateSearchProvider();
    }

    @Override
    public Boolean reloadIndex() throws IOException {
        
        // Cheap unsynchronized check; the synchronized block below repeats it so that two
        // concurrent callers cannot both queue a reload.
        if (reloadingIndex)
            return false;
        
        // use lock to ensure reload occurs only once
        synchronized (sync) {
            if (reloadingIndex)
                return false;
            reloadingIndex = true;
        }
        
        // The reload runs asynchronously, so true only means it was queued, not that it completed.
        threadPool.execute(() -> {
            try {
                // Runs outside the write lock, so queries keep being served while it runs.
                beforeIndexReload();

                reloadWriteLock.lock();
                // Old resources are released before initIndex builds the replacement, and the
                // write lock stays held through afterIndexReload.
                this.unloadResources();
                initIndex();
                
                afterIndexReload();
            }
            catch (Exception e) {
                logger.error("error while reloading index", e);
                Sentry.captureException(e);
            }
            finally {       
                // The lock is released only if this thread took it, because beforeIndexReload can
                // throw before lock() is reached.
                if (reloadingRwlock.isWriteLockedByCurrentThread())
                    reloadWriteLock.unlock();
                synchronized (sync) {
                    reloadingIndex = false;
                }
            }
        });
        
        return true;
    }

    @Override
    public LinkStats[] getIndexStats() {
        reloadReadLock.lock();
        try {
            if (searcher == null)
                return new LinkStats[0];

            // Counts documents per value of the "linkId" field; each map entry becomes one
            // LinkStats of link id and count.
            Map<String, Long> linkCounts = searcher.countByFieldValue("linkId");
            if (linkCounts == null)
                return new LinkStats[0];

                return linkCounts.entrySet().stream()
                    .map(e1 -> { LinkStats s = new LinkStats(); s.linkId = e1.getKey(); s.docCount = e1.getValue(); return s; })
                    .toArray(LinkStats[]::new);
        }
        catch(Exception e) {
            logger.error("failed getting count by linkId", e);
            Sentry.captureException(e);
            // Any failure, including in the provider, yields an empty array rather than
            // propagating.
            return new LinkStats[0];
        }
        finally {
            reloadReadLock.unlock();
        }
    }

    @Override
    public void close() throws IOException {
        unloadIndex();
    }
}
