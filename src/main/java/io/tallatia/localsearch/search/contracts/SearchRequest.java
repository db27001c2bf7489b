/*
 * Describes one search: query text, pre- and post-filters, sort, timestamp, attributes, origin and
 * paging, with pageSize defaulting to 15.
 */
package io.tallatia.localsearch.search.contracts;

public class SearchRequest {
    public String query;
    public SearchFilter preFilters;
    public SearchFilter postFilters;
    public SearchSort sort;
    public long timestamp;
    public String[] attributes;
    public String origin;
    public String pageToken;
    public int pageSize = 15;

    /**
     * The filters are copied with sclone and attributes with array clone, so reassigning their
     * contents in the copy leaves this request alone. The filter arrays and the sort object are
     * still shared.
     */
    public SearchRequest shallowCopy() {
        var ret = new SearchRequest();
        ret.query = this.query;
        ret.preFilters = this.preFilters == null ? null : this.preFilters.sclone();
        ret.postFilters = this.postFilters == null ? null : this.postFilters.sclone();
        ret.sort = this.sort;
        ret.timestamp = this.timestamp;
        ret.attributes = this.attributes == null ? null : this.attributes.clone();
        ret.origin = this.origin;
        ret.pageToken = this.pageToken;
        ret.pageSize = this.pageSize;
        return ret;
    }
}
