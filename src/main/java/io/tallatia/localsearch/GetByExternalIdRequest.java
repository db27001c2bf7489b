/*
 * Request body that names an origin and the external ids to look up.
 */
package io.tallatia.localsearch;

public class GetByExternalIdRequest {
    public String origin;
    public String[] externalIds;
}
