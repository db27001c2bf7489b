/*
 * Paging input giving how many results to skip, zero by default.
 */
package io.tallatia.localsearch.search.contracts;

public class SearchPaging {
    public int skip;
}
