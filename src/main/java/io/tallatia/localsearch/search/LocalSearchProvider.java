/*
 * Serves searches from the indexer's live index. Each search acquires the current searcher, paired
 * with its facet state, from a SearcherManagerWithFacets wrapped around the SearcherManager. It
 * must then release that same searcher so the manager can close old readers after a refresh.
 */
package io.tallatia.localsearch.search;

import io.tallatia.localsearch.Logger;
import io.tallatia.localsearch.localIndexer.SearcherManagerWithFacets;
import io.tallatia.localsearch.localIndexer.SearcherWithState;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;

/**
 * Searches the local index through the indexer's SearcherManager, paired with facet state.
 */
public class LocalSearchProvider extends ResourceSearchProvider {
    private SearcherManagerWithFacets searcherManager;

    public LocalSearchProvider(SearcherManager searcherManager, String[] links, ThreadPoolExecutor executor, Logger logger) {
        super(links, executor, logger);
        this.searcherManager = new SearcherManagerWithFacets(searcherManager, this.logger);
    }

    @Override
    protected SearcherWithState getSearcher() throws IOException {
        return searcherManager.acquire();
    }

    @Override
    protected void releaseSearcher(IndexSearcher searcher) throws IOException {
        searcherManager.release(searcher);
    }
}
