/*
 * Runs the hit search and the facet counts for one request as separate searches through the
 * provider's helpers. search applies all post filters and cuts one page from a fresh collector.
 * getAggregations runs one more search per dimension with that dimension's post filter removed, so
 * its counts show what picking another value would give. state must be the facet state of the
 * reader the searcher reads.
 */
package io.tallatia.localsearch.search;

import io.tallatia.localsearch.search.contracts.SearchFilter;
import io.tallatia.localsearch.search.contracts.SearchFilterResponse;
import io.tallatia.localsearch.search.contracts.SearchFilterResponseField;
import io.tallatia.localsearch.search.contracts.SearchPaging;
import io.tallatia.localsearch.search.contracts.SearchRequest;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetCounts;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;

/**
 * Does what DrillSideways does, with the provider's own filters and collector: the post filters
 * narrow the hits, and each suggested dimension is counted without its own post filter.
 */
public class WorkaroundDrillSideways {

    /**
     * Returns the page that paging.skip and req.pageSize name, with the total of all hits.
     */
    public TopDocs search(IndexSearcher searcher, SearchRequest req, Query query, SortedSetDocValuesReaderState state,
            FacetsConfig config, SearchHelpers helpers, SearchPaging paging) throws IOException {
        // A fresh collector is made for every call. The page is cut from what it kept, so skip 20
        // with pageSize 10 needs it to keep at least 30 top hits.
        TopDocsCollector<?> collector = helpers.generatCollector();
        searcher.search(helpers.applyPrefilter(query, req.postFilters), collector);
        return collector.topDocs(paging.skip, req.pageSize);
    }

    /**
     * Counts appId, type and linkId, each with the other dimensions' post filters applied but not
     * its own.
     */
    public SearchFilterResponse getAggregations(IndexSearcher searcher, SearchRequest req, Query query,
            SortedSetDocValuesReaderState state, FacetsConfig config, SearchHelpers helpers, SearchPaging paging) throws IOException {
        SearchFilterResponse resp = new SearchFilterResponse();
        // Each dimension costs a full search, three in all.
        resp.appId = count(searcher, req, query, state, helpers, "appId", f -> f.appId = null);
        resp.type = count(searcher, req, query, state, helpers, "type", f -> f.type = null);
        resp.linkId = count(searcher, req, query, state, helpers, "linkId", f -> f.linkId = null);
        return resp;
    }

    private SearchFilterResponseField count(IndexSearcher searcher, SearchRequest req, Query query,
            SortedSetDocValuesReaderState state, SearchHelpers helpers, String dim, Consumer<SearchFilter> dropOwnFilter) throws IOException {
        // Counting runs on a copy with only this dimension's filter cleared. For example, with
        // type and appId filters set, the type counts still honour appId but not type.
        SearchRequest sideways = req.shallowCopy();
        // With no post filters there is nothing to drop, and every dimension is counted under the
        // same query.
        if (sideways.postFilters != null)
            dropOwnFilter.accept(sideways.postFilters);

        FacetsCollector fc = new FacetsCollector();
        // A top-n of 0 gathers matching documents for faceting without ranking any hits.
        FacetsCollector.search(searcher, helpers.applyPrefilter(query, sideways.postFilters), 0, fc);
        try {
            // The counts read labels through state, which must come from the same reader the
            // searcher reads.
            return new SearchFilterResponseField(BaseSearchProvider.GetFacetResult(new SortedSetDocValuesFacetCounts(state, fc), dim));
        } catch (IllegalArgumentException e) {
            // no document holds this dimension
            return new SearchFilterResponseField();
        }
    }
}
