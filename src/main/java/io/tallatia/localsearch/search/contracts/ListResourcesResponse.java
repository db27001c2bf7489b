/*
 * Wraps listed resource entries, defaulting to an empty array instead of null.
 */
package io.tallatia.localsearch.search.contracts;

public class ListResourcesResponse {
    public ListResourcesResponseResourceItem[] entries = new ListResourcesResponseResourceItem[0];
}
