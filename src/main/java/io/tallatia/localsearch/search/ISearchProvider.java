/*
 * The contract a searcher offers to the index managers: lookups by id or external id, listing,
 * full search and facet counts, with links limiting what it sees. Because it is Closeable, its
 * owner closes it when done.
 */
package io.tallatia.localsearch.search;

import io.tallatia.localsearch.GetByExternalIdRequest;
import io.tallatia.localsearch.GetResourceRequest;
import io.tallatia.localsearch.Resource;
import io.tallatia.localsearch.search.contracts.GetByExternalIdResponse;
import io.tallatia.localsearch.search.contracts.GetFiltersRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesResponse;
import io.tallatia.localsearch.search.contracts.SearchRequest;
import io.tallatia.localsearch.search.contracts.SearchResponse;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

/**
 * What the index managers ask of the searcher they serve.
 */
public interface ISearchProvider extends Closeable {
    /**
     * Replaces the link ids that searches are limited to; the ResourceSearchProvider constructor
     * calls it before any search.
     */
    void setLinks(String[] links);
    SearchResponse search(SearchRequest req) throws Exception;
    Resource get(GetResourceRequest req) throws IOException;
    GetByExternalIdResponse getByExternalId(GetByExternalIdRequest req) throws IOException;
    ListResourcesResponse list(ListResourcesRequest req) throws IOException;
    Map<String, Object> aggregateFilters(GetFiltersRequest req) throws IOException, InterruptedException;
    Map<String, Long> countByFieldValue(String field) throws IOException, InterruptedException;
}
