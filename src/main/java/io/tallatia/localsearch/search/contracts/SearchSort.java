/*
 * Sort choice: criterion, direction and a key string.
 */
package io.tallatia.localsearch.search.contracts;

public class SearchSort {
    public SortCriteria by;
    public SortOrder order;
    public String key;
}
