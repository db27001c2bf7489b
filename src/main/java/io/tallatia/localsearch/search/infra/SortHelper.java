/*
 * Turns a search request's sort choice into a Lucene Sort, picking for each kind the index field
 * it reads and the sort type that field needs.
 */
package io.tallatia.localsearch.search.infra;

import io.tallatia.localsearch.fields.TraitNames;
import io.tallatia.localsearch.search.contracts.SearchSort;
import io.tallatia.localsearch.search.contracts.SortOrder;

import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedSetSortField;

public class SortHelper {
    /**
     * Timestamp sorts by index time, Alphabetical by the lowercased name and Trait by the trait
     * named in key. Ascending unless the order is Descending.
     */
    public static Sort GetSort(SearchSort sort) {
        // Any order other than DESCENDING, null included, gives an ascending sort.
        boolean reverse = sort.order == SortOrder.DESCENDING;
        switch (sort.by) {
            case TIMESTAMP:
                return new Sort(new SortField("indexTime", SortField.Type.LONG, reverse));
            case ALPHABETICALLY:
                return new Sort(new SortField("name", SortField.Type.STRING, reverse));
            case TRAIT:
                // A trait can hold several values per document, so SortedSetSortField is used; by
                // default it orders each document by its smallest value.
                return new Sort(new SortedSetSortField(TraitNames.IndexedName(sort.key), reverse));
            default:
                // A by value outside the three cases falls back to ordering by score.
                return Sort.RELEVANCE;
        }
    }
}
