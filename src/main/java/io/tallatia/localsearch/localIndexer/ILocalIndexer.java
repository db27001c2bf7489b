package io.tallatia.localsearch.localIndexer;

import io.tallatia.localsearch.Link;
import io.tallatia.localsearch.localIndexer.contracts.DeleteResourcesRequest;
import io.tallatia.localsearch.localIndexer.contracts.UpdateResourcesRequest;

import java.io.IOException;

import org.apache.lucene.search.SearcherManager;

/**
 * Interface for lucene indexer.
 * Intended to create an adapter for using different lucene implementations for custom logic.
 */
public interface ILocalIndexer {

    /**
     * Provide mapping between searchable resources and their respective apps.
     * @param links Array of links.
     */
    public void setLinks(Link[] links);

    /**
     * closes Lucene index.
     * @throws IOException
     */
    public void close() throws IOException;

    /**
     * Delete from index.
     * @param req Delete request.
     * @throws IOException
     */
    public void delete(DeleteResourcesRequest req) throws IOException;

    /**
     * Update/Insert into index.
     * @param req Update request.
     * @throws Exception
     */
    public void update(UpdateResourcesRequest req) throws Exception;

    /**
     * Get searcher manager with updated searcher.
     * @throws IOException
     */
    public SearcherManager getSearcherManager() throws IOException;
}
