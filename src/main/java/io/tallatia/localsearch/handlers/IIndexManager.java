/*
 * Declares the operations the request handlers call on an index: querying, fetching and listing
 * resources, aggregating filters, pushing link ids, unloading and reloading the index, reporting
 * status and per-link document counts.
 */
package io.tallatia.localsearch.handlers;

import io.tallatia.localsearch.GetByExternalIdRequest;
import io.tallatia.localsearch.GetResourceRequest;
import io.tallatia.localsearch.Link;
import io.tallatia.localsearch.Resource;
import io.tallatia.localsearch.diagnostics.models.LinkStats;
import io.tallatia.localsearch.search.contracts.GetByExternalIdResponse;
import io.tallatia.localsearch.search.contracts.GetFiltersRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesResponse;
import io.tallatia.localsearch.search.contracts.SearchRequest;
import io.tallatia.localsearch.search.contracts.SearchResponse;

import java.io.IOException;
import java.util.Map;

public interface IIndexManager {
	Object setLinks(Link[] links);
	SearchResponse search(SearchRequest req) throws Exception;
	Resource getResource(GetResourceRequest req) throws IOException;
	GetByExternalIdResponse getResourceByExternalId(GetByExternalIdRequest req) throws IOException;
	ListResourcesResponse listResources(ListResourcesRequest req) throws IOException;
	Boolean unloadIndex() throws IOException;
	/**
	 * Implementations return whether a reload was started; the returned value does not mean the
	 * reload finished.
	 */
	Boolean reloadIndex() throws IOException;
	String getStatus();
	Map<String,Object> getFilters(GetFiltersRequest req) throws IOException, InterruptedException;
	LinkStats[] getIndexStats();
}
