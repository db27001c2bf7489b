/*
 * Request body for query.get: an id, a link id and an origin.
 */
package io.tallatia.localsearch;

public class GetResourceRequest {
    public String id;
    public String linkId;
    public String origin;
}
