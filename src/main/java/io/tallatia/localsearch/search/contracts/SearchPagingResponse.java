/*
 * Paging output holding the next value; SearchResponse.Empty sets it to null.
 */
package io.tallatia.localsearch.search.contracts;

public class SearchPagingResponse {
    public String next;

    public SearchPagingResponse(String next) {
        this.next = next;
    }
}
