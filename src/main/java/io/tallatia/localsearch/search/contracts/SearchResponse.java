/*
 * Search result set with suggested filters, total count and paging.
 */
package io.tallatia.localsearch.search.contracts;

public class SearchResponse {
    public String id;
    public ResponseItem[] results;
    public SearchFilterResponse suggestedFilters;
    public int totalResults;
    public SearchPagingResponse paging;

    /**
     * Builds a response with no results, empty suggested filters, a total of zero and paging whose
     * next is null; id stays null.
     */
    public static SearchResponse Empty() {
        var res = new SearchResponse();
        res.results = new ResponseItem[0];
        res.suggestedFilters = new SearchFilterResponse();
        res.totalResults = 0;
        res.paging = new SearchPagingResponse(null);
        return res;
    }
}
