package io.tallatia.localsearch.search.contracts;

/**
 * A resource found by its external id, in the same shape as a search result's resource.
 */
public class GetByExternalIdResponseResourceItem extends ResponseResourceItem {
}
