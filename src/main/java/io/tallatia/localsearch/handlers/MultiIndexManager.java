/*
 * Loads every version-matching index found under baseDir/remote as a single combined Lucene reader
 * and wraps it in a CloudSearchProvider. generateSearchProvider returns null when the remote
 * folder is missing, holds no matching indices or none of them open, which leaves the base class
 * serving empty results. unloadResources closes the combined reader and then the directories it
 * was opened from; the base class calls it before each rebuild and on unload.
 */
package io.tallatia.localsearch.handlers;

import io.tallatia.localsearch.Logger;
import io.tallatia.localsearch.search.CloudSearchProvider;
import io.tallatia.localsearch.search.ISearchProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.store.Directory;

public class MultiIndexManager extends BaseIndexManager {

    private Directory localIndexDirectory = null;
    /**
     * Set from inside the base constructor through generateSearchProvider; it must stay without an
     * initializer, or the value stored during construction would be reset to null.
     */
    private Directory[] remoteIndexDirectories;
    private IndexReader cloudIndexReader;

    public MultiIndexManager(Logger logger, String baseDir, ThreadPoolExecutor executor, String indexVersion) {
        super(logger, baseDir, executor, indexVersion);
        // Runs after the base constructor, so log calls made during the first index load use the
        // unscoped logger.
        this.logger = logger.scope("multiIndexManager");
    }

    @Override
	public void close() throws IOException {
		super.close();
	}


    private IndexReader getMultireader(Directory[] indices) throws IOException {
        DirectoryReader[] readers = Stream.of(indices)
            .map(x -> {
                try {
                    return DirectoryReader.open(x);
                }
                catch(IndexNotFoundException inf) {
                    logger.warning("Invalid index format, will be ignored.", inf);
                    return null;
                }
                catch (IOException e) {
                    logger.warning("Failed opening index directory", e, x);
                    return null;
                }
            })
            .filter(x -> x!=null)
            .toArray(DirectoryReader[]::new);

        if (readers.length == 0)
            return null;

        // The second argument makes closing the MultiReader close every sub-reader, so only the
        // combined reader has to be closed.
        return new MultiReader(readers, true);
    }
    
    private boolean verifyPath(String path, boolean shouldBeDirectory) {
        File f = new File(path);
        // Returns true only for an existing directory when shouldBeDirectory is true; with false
        // it always returns false.
        return f.exists() && shouldBeDirectory && f.isDirectory();
    }
    
    @Override
    protected ISearchProvider generateSearchProvider () throws IOException {
    	String remoteIndexPath = Paths.get(this.baseDir,"remote").toString();
        // Open cloud path
        if (!verifyPath(remoteIndexPath, true))  {
            logger.warning("Remote indices directory does not exist.", remoteIndexPath);
            return null;
        }
        remoteIndexDirectories = listRemoteIndices(remoteIndexPath);

        if (remoteIndexDirectories==null || remoteIndexDirectories.length <= 0)
        	return null;

        cloudIndexReader = getMultireader(remoteIndexDirectories);
        if (cloudIndexReader == null) {
            logger.error("Failed to load cloud searcher. No valid indices found.");
            return null;
        }
        // Receives the link ids stored by the last setLinks call, which are null on the first load
        // during construction.
        return new CloudSearchProvider(cloudIndexReader, _links, threadPool, logger);
    }
    
    @Override
    protected void unloadResources () throws IOException {
    
        // The reader is closed before the directories it reads from.
        if (cloudIndexReader != null)
            cloudIndexReader.close();
            
        if (remoteIndexDirectories != null && remoteIndexDirectories.length > 0) {
			for (Directory dir: remoteIndexDirectories) {
            	dir.close();
            }
        	// Cleared so a later unload does not close the same directories again.
        	remoteIndexDirectories = null;
        }
    }
   
    
    @Override
    protected void beforeIndexReload() {
           
    }

   

   

	@Override
	protected void afterIndexReload() {
		
	}
}
