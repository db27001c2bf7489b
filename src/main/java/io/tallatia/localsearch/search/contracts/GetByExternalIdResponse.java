/*
 * Wraps lookup entries, defaulting to an empty array instead of null.
 */
package io.tallatia.localsearch.search.contracts;

public class GetByExternalIdResponse {
    public GetByExternalIdResponseResourceItem[] entries = new GetByExternalIdResponseResourceItem[0];
}
