/*
 * Lets WorkaroundDrillSideways apply a provider's filters and create its result collector without
 * depending on the provider class.
 */
package io.tallatia.localsearch.search;

import io.tallatia.localsearch.search.contracts.SearchFilter;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocsCollector;

/**
 * What a search provider lends WorkaroundDrillSideways for one search: its filters and its
 * collector.
 */
public interface SearchHelpers {
    Query applyPrefilter(Query query, SearchFilter filter);
    TopDocsCollector<?> generatCollector();
}
