/*
 * Request naming a link id, a set of ids and an origin.
 */
package io.tallatia.localsearch.search.contracts;

public class ListResourcesRequest {
    public String linkId;
    public String[] ids;
    public String origin;
}
