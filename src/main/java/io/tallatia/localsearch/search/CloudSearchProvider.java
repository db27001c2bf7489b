/*
 * Serves searches from one fixed IndexReader handed in by its owner, rather than a refreshing
 * manager. The constructor builds a single searcher and its facet state once. getSearcher raises
 * the reader's reference count before each search and releaseSearcher lowers it, so the reader
 * stays open for the length of a running search even if the owner closes it meanwhile.
 */
package io.tallatia.localsearch.search;

import io.tallatia.localsearch.Logger;
import io.tallatia.localsearch.localIndexer.SearcherWithState;
import io.sentry.Sentry;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.lucene.facet.sortedset.DefaultSortedSetDocValuesReaderState;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * Searches the cloud indices through one reader, which the manager owns and closes. Each search
 * holds a reference to it until the searcher is released.
 */
public class CloudSearchProvider extends ResourceSearchProvider {
    private SearcherWithState current = new SearcherWithState();

    public CloudSearchProvider(IndexReader reader, String[] links, ThreadPoolExecutor executor, Logger logger) throws IOException {
        super(links, executor, logger);
        current.searcher = new IndexSearcher(reader);
        try {
            // Throws when the reader holds no facet doc values. readerState then stays null, and
            // only facets stop working.
            current.readerState = new DefaultSortedSetDocValuesReaderState(reader);
        } catch (IllegalArgumentException e) {
            Sentry.captureException(e);
            this.logger.warning("Failed to generate sorted set doc values reader state. Facets would not work.", e);
        }
    }

    @Override
    protected SearcherWithState getSearcher() throws IOException {
        current.searcher.getIndexReader().incRef();
        return current;
    }

    @Override
    protected void releaseSearcher(IndexSearcher searcher) throws IOException {
        searcher.getIndexReader().decRef();
    }
}
