/*
 * Plain data holder carrying a batch of resource items with the link and owner they share.
 */
package io.tallatia.localsearch.localIndexer.contracts;

/**
 * Parameter of "indexer.update" and "localsearch.update": resources of one link and owner.
 */
public class UpdateResourcesRequest {
    public String linkId;
    public String ownerId;
    public UpdateResourcesRequestItem[] resources;
}
