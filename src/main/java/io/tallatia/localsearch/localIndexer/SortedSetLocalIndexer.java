/*
 * Writes, deletes and commits Lucene documents in an index stored under baseDir/local-index/v1,
 * and exposes a SearcherManager opened on the same IndexWriter for near-real-time search. update
 * turns each request item into a document with facet fields and replaces any document with the
 * same externalId; delete removes documents matching a filter query built from the request. update
 * schedules a searcher refresh after 30 seconds (immediately for owner "local-actions") and both
 * schedule a commit after two minutes, each coalesced through a pending flag guarded by the
 * object's monitor. close commits and shuts everything down, after which writes throw and pending
 * tasks do nothing.
 */
package io.tallatia.localsearch.localIndexer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.tallatia.localsearch.Link;
import io.tallatia.localsearch.Logger;
import io.tallatia.localsearch.diagnostics.models.DirectoryStats;
import io.tallatia.localsearch.fields.FieldIndexAnalyzerProvider;
import io.tallatia.localsearch.fields.FieldTypeProvider;
import io.tallatia.localsearch.localIndexer.contracts.DeleteResourcesRequest;
import io.tallatia.localsearch.localIndexer.contracts.UpdateResourcesRequest;
import io.tallatia.localsearch.localIndexer.contracts.UpdateResourcesRequestItem;
import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.IOUtils;

/**
 * Lucene implementation of ILocalIndexer
 */
public class SortedSetLocalIndexer implements ILocalIndexer {
    private Logger logger;
    private Directory directory;
    private Map<String, Link> links;
    private IndexWriter indexWriter;
    private Gson gson;
    private FacetsConfig config;
    /**
     * Checked by the public write methods and by the delayed tasks, which return without acting
     * once it is set.
     */
    private Boolean closed = false;

    /**
     * True while a delayed commit is scheduled; further saveLocalIndex calls return early until
     * that commit runs.
     */
    private boolean pendingWrite;
    private SearcherManager searcherManager;
    /**
     * Last segment of the index path; a different value opens a separate directory.
     */
    private final String LOCAL_INDEX_VERSION = "v1";
    private final String LOCAL_INDEX_DIR = "local-index";
    private String baseDir;
    /**
     * True while a delayed refresh is queued, so a burst of updates leads to a single refresh.
     */
    private boolean pendingRefresh;

    /**
     * Generate and initialize basic lucene services.
     * @param baseDir
     * @throws IOException
     */
    public SortedSetLocalIndexer(String baseDir, Logger logger) throws IOException {
        this.logger = logger.scope("localIndexer");
        this.baseDir = baseDir;
        this.directory = openDirectory(baseDir);
        try {
            IndexWriterConfig config = new IndexWriterConfig(getResourcesAnalyzer());
            this.indexWriter = new IndexWriter(directory, config);
            // applyAllDeletes true makes refreshed searchers hide deleted documents;
            // writeAllDeletes false keeps deletes in memory; null selects the default searcher
            // factory.
            this.searcherManager = new SearcherManager(this.indexWriter, true, false, null);
        } catch (Throwable t) {
            // On a setup failure the writer (possibly still null) and the directory are closed
            // before rethrowing, so the index lock is not left held.
            IOUtils.closeWhileHandlingException(this.indexWriter, this.directory);
            throw t;
        }
        this.gson = new Gson();
        this.config = FieldTypeProvider.createFacetConfig();
    }

    /**
     * Creates lucene analyzer for indexing without preprocessing of string.
     */
    private static Analyzer getResourcesAnalyzer() {
        // Each listed field is registered in the map by FieldIndexAnalyzerProvider; fields not in
        // the map fall back to StandardAnalyzer.
        Map<String, Analyzer> map = new HashMap<>();
        FieldIndexAnalyzerProvider.SetAnalyzer("type", map);
        FieldIndexAnalyzerProvider.SetAnalyzer("content", map);
        FieldIndexAnalyzerProvider.SetAnalyzer("name", map);
        FieldIndexAnalyzerProvider.SetAnalyzer("text", map);
        FieldIndexAnalyzerProvider.SetAnalyzer("highlight", map);
        FieldIndexAnalyzerProvider.SetAnalyzer("paths", map);

        return new PerFieldAnalyzerWrapper(new StandardAnalyzer(), map);
    }

    /**
     * Get local path where the index should be stored.
     * @param basePath
     */
    private Path localIndexPath(String basePath) {
        // Example: baseDir "/data" gives "/data/local-index/v1"; a relative baseDir is resolved
        // against the working directory.
        return Paths.get(basePath, LOCAL_INDEX_DIR, LOCAL_INDEX_VERSION).toAbsolutePath();
    }

    /**
     * 
     * @param basePath
     * @return Directory for lucene index.
     * @throws IOException
     */
    private Directory openDirectory(String basePath) throws IOException {
        return FSDirectory.open(localIndexPath(basePath));
    }

    public DirectoryStats getDirectoryStats() {
        final Path path = this.localIndexPath(this.baseDir);
        final File dir = path.toFile();
        final DirectoryStats stats = new DirectoryStats();
        // The key is the last path segment, the version name.
        stats.key = dir.getName();
        if (dir.exists() && dir.isDirectory()) {
            stats.sizeBytes = FileUtils.sizeOfDirectory(dir);
        } else {
            // A missing index directory reports zero size rather than failing.
            stats.sizeBytes = 0;
        }
        return stats;
    }

    @Override
    public void setLinks(Link[] links) {
        // Replaces the whole map, keyed by link id; Collectors.toMap throws IllegalStateException
        // if two links share an id.
        this.links = Arrays.stream(links).collect(Collectors.toMap(x -> x.id, x -> x));
    }

    @Override
    public synchronized void close() throws IOException {
        if (this.closed)
            throw new IllegalStateException("already closed");
        this.closed = true;
        // Commits directly because the scheduled commit task skips its work once closed is set.
        this.indexWriter.commit();
        this.searcherManager.close();
        this.indexWriter.close();
        if (this.directory != null) {
            this.directory.close();
        }
    }

    @Override
    public void delete(DeleteResourcesRequest req) throws IOException {
        if (this.closed)
            throw new IllegalStateException("already closed");
        // Every present criterion becomes a FILTER clause, so a document is deleted only when it
        // matches all of them; with no criteria the query has no clauses and matches nothing.
        final BooleanQuery.Builder b = new BooleanQuery.Builder();
        if (req.linkId != null)
            b.add(new TermQuery(new Term("linkId", req.linkId)), BooleanClause.Occur.FILTER);
        if (req.ownerId != null)
            b.add(new TermQuery(new Term("ownerId", req.ownerId)), BooleanClause.Occur.FILTER);
        // updatedBefore is exclusive: 1000 gives the indexTime range 0 to 999; zero counts as
        // absent.
        if (req.updatedBefore != null && req.updatedBefore != 0)
            b.add(LongPoint.newRangeQuery("indexTime", 0, req.updatedBefore - 1), BooleanClause.Occur.FILTER);
        if (req.ids != null && req.ids.length > 0)
            b.add(
                new TermInSetQuery("externalId", Arrays.stream(req.ids).map(s -> new BytesRef(s)).toArray(BytesRef[]::new)),
                BooleanClause.Occur.FILTER
            );
        this.indexWriter.deleteDocuments(b.build());
        // No refresh is scheduled here, so open searchers keep returning deleted documents until
        // the next maybeRefresh.
        this.saveLocalIndex();
    }

    @Override
    public void update(UpdateResourcesRequest req) throws Exception {
        if (this.closed)
            throw new IllegalStateException("already closed");
        // An empty request returns before the link lookup, so it neither writes nor schedules
        // anything.
        if (req.resources == null || req.resources.length == 0)
            return;
        // An unknown link id is logged and the whole request skipped rather than thrown.
        if (!links.containsKey(req.linkId)) {
            this.logger.error("invalid link id", req.linkId);
            return;
        }
        Link l = links.get(req.linkId);
        for(UpdateResourcesRequestItem i : req.resources) {
            Document doc = this.toDocument(i, l, req.ownerId);
            doc = this.config.build(doc);
            // updateDocument atomically deletes any document with the same externalId and adds the
            // new one, so resending an id replaces it instead of duplicating it.
            this.indexWriter.updateDocument(
                new Term("externalId", i.id),
                doc
            );
        }
        // Owner "local-actions" is made searchable at once; others wait for the batched 30-second
        // refresh. ownerId must be non-null here.
        nrtRefresh(req.ownerId.equals("local-actions"));
        this.saveLocalIndex();
    }

    private synchronized void nrtRefresh() {
        nrtRefresh(false);
    }

    /**
     * Searcher manager is used to control the refresh of the index.
     * Marking that there are pending changed to index, and releasing them in a bunch after adding documents.
     * @param forceNow if true, will refresh now and not after 30 seconds.
     */
    private synchronized void nrtRefresh(boolean forceNow) {
        if (forceNow) {
            __internalPerformNrtRefresh();
            return;
        }
        // A refresh already queued will pick up these changes, so no second task is scheduled.
        if (this.pendingRefresh) return;
        this.pendingRefresh = true;
        // The delayed task runs on the common ForkJoinPool and re-enters this object's monitor
        // through the synchronized method.
        final Executor delayed = CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS);
        delayed.execute(() -> {
            this.__internalPerformNrtRefresh();
        });
    }

    private synchronized void __internalPerformNrtRefresh() {
        try {
            if (this.closed) return;
            // Cleared before refreshing so later updates schedule a new refresh.
            this.pendingRefresh = false;
            // maybeRefresh reopens the reader from the IndexWriter only when something changed,
            // making uncommitted updates searchable without a commit.
            this.searcherManager.maybeRefresh();
        } catch(Exception e) {
            this.logger.error("failed to refresh index", e);
            Sentry.captureException(e);
        }
    }

    private synchronized void saveLocalIndex() {
        if (this.pendingWrite) return;
        this.pendingWrite = true;
        // At most one commit is pending at a time; it covers every write made before it runs.
        final Executor delayed = CompletableFuture.delayedExecutor(2, TimeUnit.MINUTES);
        delayed.execute(()->{
            synchronized (this) {
                try {
                    // Once closed, close has already committed, so the task does nothing.
                    if (this.closed) return;
                    this.pendingWrite = false;
                    this.indexWriter.commit();

                } catch(Exception e) {
                    this.logger.error("failed to commit index", e);
                    Sentry.captureException(e);
                }
            }
        });
    }
    
    /**
     * There are cross language scenarios to analyse the indexed strings before writing them to highlight field.
     * And support highlighting within text fields.
     * @param src
     */
    private String createHighlights(String src) {
        if (src == null || src.equals("")) return null;
        // Splitting on single spaces leaves empty strings for repeated spaces, which are dropped.
        List<String> tokens = Arrays.stream(src.split(" ")).filter(x->!x.equals("")).collect(Collectors.toList());
        // Each pass receives every token gathered so far, including those added by earlier passes;
        // distinct then removes repeats while keeping first-seen order.
        tokens.addAll(Arrays.asList(PreanalyzedText.AppendEnglishBreakByCaseChangeOrNumber(tokens.toArray(String[]::new))));
        tokens.addAll(Arrays.asList(PreanalyzedText.AppendAlphanumericOnly(tokens.toArray(String[]::new))));
        tokens.addAll(Arrays.asList(PreanalyzedText.AppendPathAnalysis(tokens.toArray(String[]::new), null, null)));
        tokens = tokens.stream().distinct().collect(Collectors.toList());
        return String.join(" ", tokens);
    }

    private String[] generatePaths(String[] providedPaths, JsonElement data) {
        // Explicit paths win; otherwise a string data.path becomes a one-element array, e.g.
        // {"path":"a/b"} gives ["a/b"]; anything else yields null.
        if (providedPaths != null && providedPaths.length > 0) return providedPaths;
        if (data != null && data.isJsonObject()) {
            JsonElement path = data.getAsJsonObject().get("path");
            if (path != null && path.isJsonPrimitive() && path.getAsJsonPrimitive().isString()) {
                return new String[] { path.getAsJsonPrimitive().getAsString() };
            }
        }
        return null;
    }

    private LinkedHashMap<String, Object> generateTraits(Object providedTraits, JsonElement data) {
        LinkedHashMap<String, Object> lhm = new LinkedHashMap<>();
        // Only a LinkedHashMap is kept, and it is filled in place; any other traits object is
        // replaced by an empty map.
        if (providedTraits != null && providedTraits instanceof LinkedHashMap) {
            lhm = (LinkedHashMap<String, Object>)providedTraits;
        }
        if (data != null && data.isJsonObject()) {
            JsonObject dataobj = data.getAsJsonObject();
            // Provided traits take precedence; data only fills in missing name and modifiedAt.
            if (!lhm.containsKey("name")) {
                JsonElement name = dataobj.get("name");
                if (name != null && name.isJsonPrimitive() && name.getAsJsonPrimitive().isString()) {
                    lhm.put("name", name.getAsJsonPrimitive().getAsString());
                }
            }
            if (!lhm.containsKey("modifiedAt")) {
                JsonElement modified = dataobj.get("lastModified");
                if (modified != null && modified.isJsonPrimitive() && modified.getAsJsonPrimitive().isNumber()) {
                    // lastModified is read as epoch milliseconds and stored as ISO-8601 text, e.g.
                    // 0 gives 1970-01-01T00:00:00Z.
                    lhm.put("modifiedAt", Instant.ofEpochMilli(modified.getAsJsonPrimitive().getAsLong()).toString());
                }
            }
        }
        return lhm;
    }

    /**
     * Reconstructing UpdateResourcesRequestItem into lucene document readable for indexing.
     * @param item
     * @param link
     * @param ownerId
     * @throws Exception
     */
    private Document toDocument(UpdateResourcesRequestItem item, Link link, String ownerId) throws Exception {
        final Document doc = new Document();
        try {
            // _source stores the whole item serialised as JSON.
            FieldTypeProvider.AddField("_source", this.gson.toJson(item), doc);
            FieldTypeProvider.AddField("appId", link.appId, doc);
            FieldTypeProvider.AddField("content", item.content, doc);
            FieldTypeProvider.AddField("externalId", item.id, doc);
            final String highlights = createHighlights(item.text);
            // createHighlights returns null for null or empty text, so no highlight field is added
            // then.
            if (highlights != null && highlights.length() > 0) {
                FieldTypeProvider.AddField("highlight", highlights, doc);
            }
            // A fresh random id on every write, so a replaced document gets a new id while
            // externalId stays the same.
            FieldTypeProvider.AddField("id", UUID.randomUUID().toString(), doc);
            // The write time in epoch milliseconds, which delete's updatedBefore range compares
            // against.
            FieldTypeProvider.AddField("indexTime", Instant.now().toEpochMilli(), doc);
            FieldTypeProvider.AddField("linkId", link.id, doc);
            FieldTypeProvider.AddField("name", item.name, doc);
            FieldTypeProvider.AddField("text", item.text, doc);
            FieldTypeProvider.AddField("type", item.type, doc);
    
            final String[] paths = this.generatePaths(item.paths, item.data);
            FieldTypeProvider.AddField("paths", paths, doc);
            FieldTypeProvider.AddField("data", this.gson.toJson(item.data), doc);
            FieldTypeProvider.AddField("traits", this.generateTraits(item.traits, item.data), doc);
            FieldTypeProvider.AddField("ownerId", ownerId, doc);
        } catch (Exception ex) {
            this.logger.error("error parsing document", ex);
            // The rethrow aborts update part way: earlier items of the same request are already in
            // the writer, and that call schedules no refresh or commit.
            throw ex;
        }
        return doc;
    }

    @Override
    public SearcherManager getSearcherManager() throws IOException {
        // Returns the same instance each time.
        return searcherManager;
    }
}
