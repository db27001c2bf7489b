/*
 * Pairs a searcher with the facet reader state built from its reader.
 */
package io.tallatia.localsearch.localIndexer;

import org.apache.lucene.facet.sortedset.SortedSetDocValuesReaderState;
import org.apache.lucene.search.IndexSearcher;

public class SearcherWithState {
    public IndexSearcher searcher;
    public SortedSetDocValuesReaderState readerState;
}
