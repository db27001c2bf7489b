/*
 * Serves queries for the locally indexed content through one LocalSearchProvider built once in the
 * constructor from the indexer's searcher manager. setLinks forwards link ids to both the indexer
 * and the provider; reloadIndex only asks the searcher manager to refresh, so the same provider
 * object is kept for the life of the manager. There is no locking here, since the provider is
 * never swapped; unloadIndex does nothing and returns false, and getStatus always reports "idle".
 */
package io.tallatia.localsearch.handlers;

import io.tallatia.localsearch.GetByExternalIdRequest;
import io.tallatia.localsearch.GetResourceRequest;
import io.tallatia.localsearch.Link;
import io.tallatia.localsearch.Logger;
import io.tallatia.localsearch.Resource;
import io.tallatia.localsearch.diagnostics.models.LinkStats;
import io.tallatia.localsearch.localIndexer.ILocalIndexer;
import io.tallatia.localsearch.search.ISearchProvider;
import io.tallatia.localsearch.search.LocalSearchProvider;
import io.tallatia.localsearch.search.contracts.GetByExternalIdResponse;
import io.tallatia.localsearch.search.contracts.GetFiltersRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesResponse;
import io.tallatia.localsearch.search.contracts.SearchRequest;
import io.tallatia.localsearch.search.contracts.SearchResponse;
import io.sentry.Sentry;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.management.RuntimeErrorException;

public class LocalIndexManager implements IIndexManager {

    private ISearchProvider searcher;
    private ThreadPoolExecutor executor;
    private String[] links;
    private Logger logger;
    private ILocalIndexer indexer;

    /**
     * A failure while building the provider is logged and rethrown as an unchecked error, so
     * construction fails instead of leaving a manager without a provider.
     */
    public LocalIndexManager(ILocalIndexer indexer, ThreadPoolExecutor executor, Logger logger) {
        this.logger = logger.scope("localIndexManager");
        this.indexer = indexer;
        this.executor = executor;
        try {
            initIndex();
        }
        catch (Exception ex) {
            this.logger.error(ex.getMessage());
            throw new RuntimeErrorException(new Error(ex));
        }
    }

    private void initIndex() throws IOException, Exception {
        // links is still null when the constructor calls this, so the provider starts without link
        // ids until setLinks is called.
        searcher = new LocalSearchProvider(indexer.getSearcherManager(), links, executor, logger);
    }
    
    @Override
    public Object setLinks(Link[] links) {
        // Only null is rejected; an empty array is accepted and clears the link ids in both the
        // indexer and the provider.
        if (links == null) {
            logger.warning("Received null as list of links, Ignoring.");
            return null;
        }

        this.links = Arrays.stream(links).map(x -> x.id).toArray(String[] ::new);
        // The indexer receives the full Link objects, while the provider gets only their ids.
        this.indexer.setLinks(links);
        this.searcher.setLinks(this.links);
        return null;
    }

    @Override
    public SearchResponse search(SearchRequest req) throws Exception {
        if (searcher == null)
            return SearchResponse.Empty();
        return searcher.search(req);
    }

    @Override
    public Resource getResource(GetResourceRequest req) throws IOException {
        if (searcher == null)
            return null;
        return searcher.get(req);
    }

    @Override
    public GetByExternalIdResponse getResourceByExternalId(GetByExternalIdRequest req) throws IOException {
        if (searcher == null)
            return new GetByExternalIdResponse();
        return searcher.getByExternalId(req);
    }

    @Override
    public ListResourcesResponse listResources(ListResourcesRequest req) throws IOException {
        if (searcher == null)
            return new ListResourcesResponse();
        return searcher.list(req);
    }

    @Override
    public Boolean unloadIndex() throws IOException {
        return false;
    }

    @Override
    public Boolean reloadIndex() throws IOException {
        // Asks the searcher manager to pick up changes written by the indexer; returns true
        // whether or not anything was refreshed.
        this.indexer.getSearcherManager().maybeRefresh();
        return true;
    }

    @Override
    public String getStatus() {
        return "idle";
    }

    @Override
    public Map<String, Object> getFilters(GetFiltersRequest req) throws IOException, InterruptedException {
        if (searcher == null)
            return new HashMap<String, Object>();
        // Unlike the cloud path, a null request is passed to the provider as is.
        return searcher.aggregateFilters(req);
    }

    @Override
    public LinkStats[] getIndexStats() {
        if (searcher == null)
            return new LinkStats[0];
        
        try {
            // Same per-"linkId" document count as the cloud manager; any failure is logged and
            // reported and falls through to the empty array below.
            Map<String, Long> res = searcher.countByFieldValue("linkId");
            if (res == null)
                return new LinkStats[0];
            return res.entrySet().stream()
                .map(e1 -> { LinkStats s = new LinkStats(); s.linkId = e1.getKey(); s.docCount = e1.getValue(); return s; })
                .toArray(LinkStats[]::new);

        }
        catch (Exception e) {
            Sentry.captureException(e);
            logger.error("failed aggregating by linkId", e);
        }
        return new LinkStats[0];
    }
}
