/*
 * Keeps one Lucene searcher together with a sorted-set doc-values reader state built from the same
 * index reader, so facet counting reads the same snapshot as the search. A daemon scheduler thread
 * swaps in a new pair under a write lock, right away at construction and then every three minutes.
 * acquire reads the pair under a read lock and raises its reader's reference count, and callers
 * hand the searcher back through release.
 */
package io.tallatia.localsearch.localIndexer;

import io.tallatia.localsearch.Logger;
import io.sentry.Sentry;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;

/**
 * using this class instead of default SearcherManager to allow correct use of search with facets.
 */
public class SearcherManagerWithFacets {
    /**
     * The read lock guards acquire and the write lock guards the replacement of current, so
     * callers never read a half-built pair.
     */
    private ReentrantReadWriteLock rwlock;
    private SearcherManager searcherManager;
    /**
     * Null until the first scheduled refresh runs; acquire returns null while it is null or its
     * reader state could not be built.
     */
    private SearcherWithState current;
    private ReentrantReadWriteLock.ReadLock rlock;
    private ReentrantReadWriteLock.WriteLock wlock;
    private Logger logger;

    public SearcherManagerWithFacets(SearcherManager searcherManager, Logger logger) {
        this.logger = logger.scope("SearcherManagerWrapper");
        this.searcherManager = searcherManager;
        rwlock = new ReentrantReadWriteLock();
        rlock = rwlock.readLock();
        wlock = rwlock.writeLock();
        configPeriodicUpdate();
    }

    private void configPeriodicUpdate() {
        final ScheduledExecutorService executor 
            = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });

        final Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                try {
                    refreshSearcher();
                } catch (IOException ex) {
                    Sentry.captureException(ex);
                    logger.error("Failed to update searhcer using searcherManager.", ex);
                }
            }
        };

        // An initial delay of 0 runs the first refresh at once on the scheduler thread.
        executor.scheduleAtFixedRate(updateTask, 0, 3, TimeUnit.MINUTES);
    }

    private void refreshSearcher() throws IOException {
        wlock.lock();
        try {
            // acquire takes a reference, which is kept while this searcher stays current and
            // released once it is replaced.
            IndexSearcher searcher = searcherManager.acquire();
            // The same searcher means the index has not been refreshed since the last run, so the
            // extra reference is dropped and the existing state is kept.
            if (current != null && current.searcher != null && searcher == current.searcher) {
                searcherManager.release(searcher); // no need to update, release the additional searchers ref
            } else {
                SearcherWithState oldSearcher = current;
                current = new SearcherWithState();
                current.searcher = searcher;
                try {
                    // If this throws, readerState stays null and acquire returns null until the
                    // underlying searcher changes, because an unchanged searcher skips this
                    // branch.
                    current.readerState = new DefaultSortedSetDocValuesReaderState(searcher.getIndexReader());
                } catch (IllegalArgumentException e) {
                    Sentry.captureException(e);
                    logger.warning("Failed to generate sorted set doc values reader state. Facets would not work until refreshed.", e);
                }
                // The old searcher is released only after the new pair is in place; callers that
                // acquired it earlier still hold their own references.
                if (oldSearcher != null && oldSearcher.searcher != null) {
                    searcherManager.release(oldSearcher.searcher);
                }
            }
        } finally {
            wlock.unlock();
        }
    }

    public SearcherWithState acquire() throws IOException {
        rlock.lock();
        try {
            if (current == null || current.searcher == null || current.readerState == null) {
                logger.error("failed acquiring searhcer");
                return null;
            }
            // Keeps the reader open after a later refresh releases it; callers must balance this
            // with release.
            current.searcher.getIndexReader().tryIncRef();
            return current;
        } finally {
            rlock.unlock();
        }

    }

    public void release(IndexSearcher searcher) throws IOException {
        searcherManager.release(searcher);
    }
    
}
