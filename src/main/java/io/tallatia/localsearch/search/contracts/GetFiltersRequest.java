/*
 * Request body carrying a single origin string.
 */
package io.tallatia.localsearch.search.contracts;

public class GetFiltersRequest {
    public String origin;
}
