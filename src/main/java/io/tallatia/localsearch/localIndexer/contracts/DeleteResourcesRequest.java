/*
 * Plain data holder naming which resources to delete: link, owner, an update-time bound and ids.
 */
package io.tallatia.localsearch.localIndexer.contracts;

/**
 * Parameter of "indexer.delete" and "localsearch.delete". Every condition given must match.
 */
public class DeleteResourcesRequest {
    public String linkId;
    public String ownerId;
    public Long updatedBefore;
    public String[] ids;
}
