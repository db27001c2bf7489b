/*
 * Implements a search provider over a Lucene index, leaving subclasses to supply the searcher
 * lifecycle, the query builders and the mapping of stored documents to response items. Each public
 * lookup acquires a SearcherWithState from getSearcher, works with its IndexSearcher and reader
 * state, and hands the searcher back to releaseSearcher in a finally block. search builds a term
 * or match-all query, narrows it with prefilters and the link list set through setLinks, and runs
 * it through a shared WorkaroundDrillSideways. It then converts hits concurrently, adding
 * highlighted terms, and returns facet suggestions and a JSON page token for the next page.
 * aggregateFilters counts facet values per resource type and merges them with
 * TraitFiltersStaticValues.
 */
package io.tallatia.localsearch.search;

import com.google.gson.Gson;

import io.tallatia.localsearch.GetByExternalIdRequest;
import io.tallatia.localsearch.GetResourceRequest;
import io.tallatia.localsearch.Logger;
import io.tallatia.localsearch.Resource;
import io.tallatia.localsearch.SentryPerformanceMonitor;
import io.tallatia.localsearch.fields.TraitNames;
import io.tallatia.localsearch.localIndexer.SearcherWithState;
import io.tallatia.localsearch.search.contracts.GetByExternalIdResponse;
import io.tallatia.localsearch.search.contracts.GetByExternalIdResponseResourceItem;
import io.tallatia.localsearch.search.contracts.GetFiltersRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesResponse;
import io.tallatia.localsearch.search.contracts.ListResourcesResponseResourceItem;
import io.tallatia.localsearch.search.contracts.ResponseItem;
import io.tallatia.localsearch.search.contracts.ResponseResourceItem;
import io.tallatia.localsearch.search.contracts.SearchFilter;
import io.tallatia.localsearch.search.contracts.SearchFilterResponse;
import io.tallatia.localsearch.search.contracts.SearchFilterResponseField;
import io.tallatia.localsearch.search.contracts.SearchFilterResponseValue;
import io.tallatia.localsearch.search.contracts.SearchPaging;
import io.tallatia.localsearch.search.contracts.SearchPagingResponse;
import io.tallatia.localsearch.search.contracts.SearchRequest;
import io.tallatia.localsearch.search.contracts.SearchResponse;
import io.tallatia.localsearch.search.infra.SortHelper;
import io.sentry.Sentry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.DrillSideways;
import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.LabelAndValue;
import org.apache.lucene.facet.sortedset.ConcurrentSortedSetDocValuesFacetCounts;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.highlight.DefaultEncoder;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.vectorhighlight.FastVectorHighlighter;
import org.apache.lucene.search.vectorhighlight.FieldQuery;
import org.apache.lucene.search.vectorhighlight.SimpleBoundaryScanner;
import org.apache.lucene.search.vectorhighlight.SimpleFragListBuilder;
import org.apache.lucene.search.vectorhighlight.SimpleFragmentsBuilder;

public abstract class BaseSearchProvider implements ISearchProvider {

    /**
     * One instance serves every search call, both for fetching the page of hits and for computing
     * the first page's filter suggestions.
     */
    private WorkaroundDrillSideways workaroundDrillSideways = new WorkaroundDrillSideways();
    /**
     * Passed to ConcurrentSortedSetDocValuesFacetCounts so facet counting can run in parallel; hit
     * conversion in search does not use it.
     */
    private ThreadPoolExecutor executor;
    /**
     * Built once by InitFacets in the constructor and shared by every DrillDownQuery and
     * DrillSideways call, so dimension names there must go through facet() to match.
     */
    private FacetsConfig facetsConfig;
    /**
     * Decodes page tokens and stored "_source" JSON, and encodes the next page token.
     */
    private Gson gson;

    protected Logger logger;
    /**
     * Stays null until setLinks is called; while it is null or empty, search returns an empty
     * response and list returns an empty response.
     */
    private String[] whitelistLinks;

    /**
     * The logger is scoped once here, and InitFacets runs before any query can be built, since
     * every faceting path reads facetsConfig.
     */
    protected BaseSearchProvider(ThreadPoolExecutor executor, Logger logger) {
        this.executor = executor;
        this.logger = logger.scope("searchProvider");

        this.gson = new Gson();

        this.InitFacets();
    }

    /**
     * Callers handle a null result, or one whose searcher or readerState is null, and release only
     * when searcher.searcher is non-null.
     */
    protected abstract SearcherWithState getSearcher() throws IOException;
    protected abstract void releaseSearcher(IndexSearcher searcher) throws IOException;
    protected abstract Query getGetResourcesByExternalIdQuery(String[] externalIds);

    protected abstract Query getGetResourceQuery(String id);
    protected abstract Query getListResourcesQuery(String linkId,  String[] ids);
    protected abstract Query getTermSearchQuery(String query);
    /**
     * search passes the current link list; the helper built inside search passes null for it.
     */
    protected abstract Query applyPrefilters(Query q, SearchFilter prefilter, String[] cloudQueryLinks);
    protected abstract Query getHighlightingQuery(String query);
    protected abstract GetByExternalIdResponseResourceItem toResourceItem(ScoreDoc hit, IndexSearcher searcher) throws IOException;
    /**
     * nestedField picks a sub-field of a base field, for example fieldName("name", "stem"); null
     * selects the base field itself.
     */
    protected abstract String fieldName(String fieldName, String nestedField);

    /*
        Available filters compared to what we need to return (filter -> hasIdentity(bool))
    */
    private static Map<String, Boolean> filtersFacets = Map.of(
        "sender", true,
        "recipients", true,
        "labels", false,
        "sharedBy", true,
        "sharedWith", true,
        "assignees", true,
        "status", false,
        "reporter", true,
        "createdBy", true,
        "modifiedBy", true
    );

    /**
     * Declares every dimension multi-valued so a document may carry several labels per dimension.
     * Names are passed through facet() so the config keys match the indexed dimension names.
     */
    private void InitFacets() {
        facetsConfig = new FacetsConfig();

        facetsConfig.setMultiValued(facet("appId"), true);
        facetsConfig.setMultiValued(facet("type"), true);
        facetsConfig.setMultiValued(facet("linkId"), true);
        facetsConfig.setMultiValued(facet("id"), true);
        facetsConfig.setMultiValued(facet("name"), true);
        facetsConfig.setMultiValued(facet("groupId"), true);
        facetsConfig.setMultiValued(facet("sender"), true);
        facetsConfig.setMultiValued(facet("sender.alias"), true);
        facetsConfig.setMultiValued(facet("recipients"), true);
        facetsConfig.setMultiValued(facet("recipients.alias"), true);
        facetsConfig.setMultiValued(facet("hasAttachments"), true);
        facetsConfig.setMultiValued(facet("labels"), true);
        facetsConfig.setMultiValued(facet("isStarred"), true);

        facetsConfig.setMultiValued(facet("start"), true);
        facetsConfig.setMultiValued(facet("end"), true);
        facetsConfig.setMultiValued(facet("isFullDay"), true);
        facetsConfig.setMultiValued(facet("rsvp"), true);

        facetsConfig.setMultiValued(facet("size"), true);
        facetsConfig.setMultiValued(facet("mimeType"), true);

        facetsConfig.setMultiValued(facet("sharedAt"), true);
        facetsConfig.setMultiValued(facet("sharedBy"), true);
        facetsConfig.setMultiValued(facet("sharedBy.alias"), true);
        facetsConfig.setMultiValued(facet("sharedWith"), true);
        facetsConfig.setMultiValued(facet("sharedWith.alias"), true);

        facetsConfig.setMultiValued(facet("reporter"), true);
        facetsConfig.setMultiValued(facet("reporter.alias"), true);
        facetsConfig.setMultiValued(facet("assignees"), true);
        facetsConfig.setMultiValued(facet("assignees.alias"), true);
        facetsConfig.setMultiValued(facet("createdAt"), true);
        facetsConfig.setMultiValued(facet("createdAt.alias"), true);
        facetsConfig.setMultiValued(facet("modifiedAt"), true);
        facetsConfig.setMultiValued(facet("modifiedAt.alias"), true);

        facetsConfig.setMultiValued(facet("createdBy"), true);
        facetsConfig.setMultiValued(facet("createdBy.alias"), true);
        facetsConfig.setMultiValued(facet("modifiedBy"), true);
        facetsConfig.setMultiValued(facet("modifiedBy.alias"), true);

        facetsConfig.setMultiValued(facet("traitGroups"), true);
        facetsConfig.setMultiValued(facet("status"), true);
    }

    /**
     * Only appId, type and linkId are used as dimension names unchanged; every other name is
     * mapped through TraitNames.IndexedName, so facet("type") gives "type" while facet("sender")
     * gives TraitNames.IndexedName("sender").
     */
    private static String facet(String facet) {
        if (facet.equals("appId") || facet.equals("type") || facet.equals("linkId")) {
            return facet;
        } else {
            return TraitNames.IndexedName(facet);
        }
    }

    /**
     * Decoded form of an identity facet label; filterToken keeps the label exactly as indexed,
     * still Base64-encoded.
     */
    private class IdentityFilter {
        public String filterToken;
        public String name;
        public String username;
        public String email;
        public Boolean isMe;
    }

    /**
     * Returns the text after the first occurrence of start and before the first occurrence of end.
     * A null start reads from the beginning, and a null end reads to the end. An empty slice
     * becomes null. For example, "name||Ann||email||x" with "name||" and "||email" gives "Ann".
     */
    private String getStringBetween(String orig, String start, String end) {
        int startIndex = 0;
        int endIndex = orig.length();

        if (start != null) startIndex = orig.indexOf(start) + start.length();
        if (end != null) endIndex = orig.indexOf(end);

        String ret = orig.substring(startIndex, endIndex);
        return ret.length() == 0 ? null : ret;
    }
    /**
     * The decoded label is read as name||…||email||…||alias||…||username||…, each segment cut with
     * getStringBetween. isMe is true only when the alias segment is exactly "me", and username
     * takes everything after "username||".
     */
    private IdentityFilter decodeIdentityTrait(String x) {
        String identityStr = new String(Base64.getDecoder().decode(x), StandardCharsets.UTF_8);
        IdentityFilter idf = new IdentityFilter();
        idf.filterToken = x;
        idf.email = this.getStringBetween(identityStr, "email||", "||alias");
        idf.isMe = "me".equals(this.getStringBetween(identityStr, "alias||", "||username"));
        idf.name = this.getStringBetween(identityStr, "name||", "||email");
        idf.username = this.getStringBetween(identityStr, "username||", null);

        return idf;
    }

    /**
     * Looks at up to 100 dimensions and returns their names, or an empty set when there are none.
     */
    private Set<String> getDims(Facets f) throws IOException {
        List<FacetResult> dims = f.getAllDims(100);
        if (dims == null || dims.size() == 0) {
            return new HashSet<String>();
        }
        return dims.stream().map(x -> x.dim).collect(Collectors.toSet());
    }
    /**
     * Counts facets only over documents whose type dimension equals the given type. For every
     * filtersFacets key present in those counts, it keeps up to 50000 labels, ordered by count,
     * highest first. Keys marked true then have their labels decoded into IdentityFilter objects,
     * so values are String[] or IdentityFilter[], hence Object[].
     */
    private Map<String, Object[]> getAllFacetsForType(String type, SearcherWithState searcher)
            throws IOException, InterruptedException {
        var fc = new FacetsCollector();
        var q = new DrillDownQuery(this.facetsConfig, new MatchAllDocsQuery());
        q.add(facet("type"), type);

        // A hit count of 0 means only the matching documents are gathered into fc for faceting; no
        // top hits are kept.
        FacetsCollector.search(searcher.searcher, q, 0, fc);
        Facets facets = new ConcurrentSortedSetDocValuesFacetCounts(searcher.readerState, fc, this.executor);

        Map<String, Object[]> ret = new HashMap<>();

        var availableDims = getDims(facets);
        for (String key : filtersFacets.keySet()) {
            // Only dimensions that actually occur among the counted documents are queried.
            if (!availableDims.contains(facet(key))) continue;

            var fr = facets.getTopChildren(50000, facet(key));
            // A dimension with no result or a zero total is left out of the map rather than stored
            // as an empty array.
            if (fr == null || fr.value == null || fr.value.longValue() == 0) {
                continue;
            }

            // Labels are ordered by descending count, so a:3, b:7 becomes [b, a].
            ret.put(key, Stream.of(fr.labelValues)
                    .sorted(Comparator.comparingLong((LabelAndValue x) -> x.value.longValue()).reversed())
                    .map(x -> x.label)
                    .toArray(String[]::new));
        }

        // replace only swaps the value of an existing key, so iterating keySet while replacing is
        // allowed; the literal label "alias" is dropped before decoding.
        for (String key : ret.keySet()) {
            if (!filtersFacets.get(key)) continue;

            ret.replace(key, Stream.of(ret.get(key))
                    .map(x -> ((String) x))
                    .filter(x -> !x.equals("alias"))
                    .map(x -> decodeIdentityTrait(x))
                    .toArray(IdentityFilter[]::new));
        }
        return ret;
    }

    /**
     * Lucene's DrillDownQuery ORs values added to the same dimension and ANDs across dimensions,
     * so two appId values widen results while an appId plus a type narrows them.
     */
    private void ApplyPostfilters(DrillDownQuery q, SearchFilter filters) {
        if (filters == null || !filters.hasAny()) return;

        if (filters.appId != null)
            for (String x : filters.appId)
                q.add(facet("appId"), x);

        if (filters.type != null)
            for (String x : filters.type)
                q.add(facet("type"), x);

        if (filters.linkId != null)
            for (String x : filters.linkId)
                q.add(facet("linkId"), x);
    }

    /**
     * The token is the JSON form of a SearchPaging. A null or empty token, or JSON that decodes to
     * null, starts at the default, and a negative skip is clamped to 0.
     */
    private SearchPaging getPaging(String pagetoken) {

        if (pagetoken == null || pagetoken.length() == 0)
            return new SearchPaging();

        var paging = this.gson.fromJson(pagetoken, SearchPaging.class);
        if (paging == null)
            return new SearchPaging();
        if (paging.skip < 0)
            paging.skip = 0;
        return paging;
    }

    /**
     * Tries the custom highlight query on the "highlight" field first, taking one fragment of up
     * to 100 characters. Only when that yields nothing does it fall back to the main query over
     * the name field, taking one 150-character fragment with <b> and </b> around matches.
     * Duplicate fragments are removed.
     */
    private String[] GetHighlightFragments(Query query, Query customHighlightQuery, Document doc, int docid, IndexSearcher searcher)
        throws IOException, InvalidTokenOffsetsException {

        var encoder = new DefaultEncoder();
        var fragListBuilder = new SimpleFragListBuilder();
        // Phrase highlighting and field matching are both off; the phrase limit caps how many
        // phrases the highlighter analyses.
        var fvh = new FastVectorHighlighter(false, false);
        fvh.setPhraseLimit(100);
        var fragments = new ArrayList<String>();

        String[] toadd;

        if (customHighlightQuery != null) {
            FieldQuery fieldQuery = new FieldQuery(customHighlightQuery, searcher.getIndexReader(), false, false);
            toadd = fvh.getBestFragments(fieldQuery, searcher.getTopReaderContext().reader(), docid, fieldName("highlight", null), 100, 1);
            if(toadd != null) fragments.addAll(Arrays.asList(toadd));
        }

        if (fragments.size() <= 0 && query != null) {
            var fragmentsBuilder = new SimpleFragmentsBuilder(new SimpleBoundaryScanner());
            FieldQuery fieldQuery = new FieldQuery(query, searcher.getIndexReader(), false, false);
            // The fragment text comes from the stored "name" field, while matches are merged from
            // the base and the four listed sub-fields, so a hit on a stemmed or prefix variant
            // still highlights the name.
            toadd = fvh.getBestFragments(fieldQuery, searcher.getTopReaderContext().reader(), docid,
                    "name",
                    Set.of(
                            fieldName("name", null),
                            fieldName("name", "lite_delim"),
                            fieldName("name", "prefix"),
                            fieldName("name", "join"),
                            fieldName("name", "stem")
                    ),
                    150, 1, fragListBuilder, fragmentsBuilder, new String[] {"<b>"}, new String[] { "</b>"}, encoder);
            if(toadd != null) fragments.addAll(Arrays.asList(toadd));
        }

        return fragments.stream().distinct().toArray(String[]::new);
    }

    protected abstract ResponseResourceItem toResponseResource(Document doc);

    /**
     * Loads the stored document, turning an IOException into a RuntimeException so it can run
     * inside a supplier. With non-empty query text it replaces the fragments with just the
     * highlighted terms. A highlighting failure is logged and reported, and the item is still
     * returned with its resource.
     */
    private ResponseItem ToResponseItem(ScoreDoc hit, String queryText, Query query, IndexSearcher searcher) {
        var resp = new ResponseItem();
        Document d;
        try {
            d = searcher.doc(hit.doc);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (queryText != null && queryText.length() > 0) {
            try {
                resp.highlights = GetHighlightFragments(query, this.getHighlightingQuery(queryText), d, hit.doc, searcher);
                // Each fragment is split on "<b>", the text before the first tag is skipped, and
                // each piece is cut at "</b>", lowercased and deduplicated. For example, "Meet
                // <b>Ann</b> and <b>ANN</b>" gives ["ann"]. Terms from different fragments are
                // then flattened into one array.
                resp.highlights = Arrays.stream(resp.highlights)
                        .map(h -> (Arrays.asList(
                                Arrays.stream(h.split("<b>"))
                                    .skip(1)
                                    .map(x -> (Arrays.stream(x.split("</b>"))
                                                    .findFirst()
                                                    .get()))
                                    .map(x -> x.toLowerCase())
                                    .distinct()
                                    .toArray(String[]::new))
                        ))
                        .flatMap(Collection::stream)
                        .toArray(String[]::new);
            } catch (Exception e) {
                logger.error("failed converting hit", e);
                Sentry.captureException(e);
            }
        }

        resp.resource = this.toResponseResource(d);

        return resp;
    }

    /**
     * Runs a drill-sideways search of internalQuery with postFilters as drill-downs and turns the
     * resulting facets into suggestions. Any exception is reported to Sentry and yields an empty
     * SearchFilterResponse.
     */
    private SearchFilterResponse GetAggregationSuggestions(
            Query internalQuery, SearchFilter postFilters, Collector collector, SearcherWithState searcher) throws IOException, CloneNotSupportedException {

        try {
            var ds = new DrillSideways(searcher.searcher, this.facetsConfig, searcher.readerState);

            var dd = new DrillDownQuery(this.facetsConfig, internalQuery);
            this.ApplyPostfilters(dd, postFilters);
            var dsr = ds.search(dd, collector);
            return ToAggregationSuggestion(dsr.facets);
        } catch (Exception ex) {

            Sentry.captureException(ex);
            return new SearchFilterResponse();
        }
    }

    /**
     * Only the appId, type and linkId dimensions are reported.
     */
    private SearchFilterResponse ToAggregationSuggestion(Facets facets) throws IOException {
        var sf = new SearchFilterResponse();

        sf.appId = new SearchFilterResponseField(GetFacetResult(facets, facet("appId")));

        sf.type = new SearchFilterResponseField(GetFacetResult(facets, facet("type")));

        sf.linkId = new SearchFilterResponseField(GetFacetResult(facets, facet("linkId")));

        return sf;
    }

    /**
     * Returns at most 50 label/count pairs for the dimension, or null when there is no result or
     * it has no children.
     */
    static SearchFilterResponseValue[] GetFacetResult(Facets facets, String dim) throws IOException {
        var r = facets.getTopChildren(50, dim);
        if (r != null && r.childCount > 0)
            return Arrays.stream(r.labelValues)
                    .map(x -> new SearchFilterResponseValue(x.label, x.value.intValue()))
                    .toArray(SearchFilterResponseValue[]::new);

        return null;
    }

    @Override
    public void setLinks(String[] links) {
        // The array is stored as given and is read by each later search and list call.
        this.whitelistLinks = links;
    }

    @Override
    public Map<String, Long> countByFieldValue(String field) throws IOException, InterruptedException {
        SearcherWithState searcher = this.getSearcher();
        try {
            if (searcher == null || searcher.searcher == null || searcher.readerState == null) {
                logger.warning("can't aggregate filters while searcher isnt available");
                return new HashMap<>();
            }

            // Built without a FacetsCollector, so counts cover every document in the reader state,
            // not a query's matches.
            var facets = new ConcurrentSortedSetDocValuesFacetCounts(searcher.readerState, this.executor);

            var fr = facets.getTopChildren(1000, facet(field));

            Map<String, Long> valToCount = new HashMap<>();
            for (LabelAndValue kv : fr.labelValues) {
                valToCount.put(kv.label, kv.value.longValue());
            }

            return valToCount;
        } finally {
            if (searcher != null && searcher.searcher != null) {
                this.releaseSearcher(searcher.searcher);
            }
        }
    }

    @Override
    public Map<String, Object> aggregateFilters(GetFiltersRequest req) throws IOException, InterruptedException {
        SearcherWithState searcher = this.getSearcher();
        try {
            if (searcher == null || searcher.searcher == null || searcher.readerState == null) {
                logger.warning("can't aggregate filters while searcher isnt available");
                return new HashMap<>();
            }

            var facets = new ConcurrentSortedSetDocValuesFacetCounts(searcher.readerState, this.executor);

            var fr = facets.getTopChildren(1000, facet("type"));

            Map<String, Long> typesToCount = new HashMap<>();
            for (LabelAndValue kv : fr.labelValues) {
                typesToCount.put(kv.label, kv.value.longValue());
            }

            var typeToFilters = new HashMap<String, Map<String, Object[]>>();
            // Runs one drill-down facet pass per distinct type, so cost grows with the number of
            // types.
            for (String tp : typesToCount.keySet()) {
                typeToFilters.put(tp, this.getAllFacetsForType(tp, searcher));
            }

            Map<String, Object> resp = new HashMap<>();
            resp.put("typeCounts", typesToCount);

            // A filter is added only if at least one type has values for it, under the name from
            // filterNameMapping when one exists.
            for (String trt : filtersFacets.keySet()) {
                Map<String, Object[]> typeToValues = new HashMap<>();
                for (String tp : typeToFilters.keySet()) {
                    if (typeToFilters.get(tp).containsKey(trt)) {
                        Object[] enriched = null;
                        if (TraitFiltersStaticValues.filters.containsKey(trt) &&
                                TraitFiltersStaticValues.filters.get(trt).containsKey(tp))
                        {
                            // Indexed values come first, then static ones, keeping the first of
                            // each equal pair; indexed ["open"] plus static ["open","closed"]
                            // gives ["open","closed"].
                            enriched = Stream.of(ArrayUtils.addAll(typeToFilters.get(tp).get(trt), TraitFiltersStaticValues.filters.get(trt).get(tp)))
                                    .distinct()
                                    .toArray(Object[]::new);
                        }

                        typeToValues.put(tp, enriched == null ? typeToFilters.get(tp).get(trt) : enriched);
                    }
                }

                if (typeToValues.size() > 0) {
                    resp.put(TraitFiltersStaticValues.filterNameMapping.getOrDefault(trt, trt), typeToValues);
                }
            }

            // Fills static values for any filter or type still absent. The cast holds because
            // every filter entry put earlier is a HashMap keyed by type.
            for (String _trt : TraitFiltersStaticValues.filters.keySet()) {
                String trt = TraitFiltersStaticValues.filterNameMapping.getOrDefault(_trt, _trt);

                if(!resp.containsKey(trt)) {
                    resp.put(trt, new HashMap<String, Object[]>());
                }

                HashMap<String, Object[]> trtTps = (HashMap<String, Object[]>) resp.get(trt);

                for (String tp : TraitFiltersStaticValues.filters.get(_trt).keySet()) {
                    if (!trtTps.containsKey(tp)) {
                        trtTps.put(tp, TraitFiltersStaticValues.filters.get(_trt).get(tp));
                    }
                }
            }

            return resp;
        } finally {
            if (searcher != null && searcher.searcher != null) {
                this.releaseSearcher(searcher.searcher);
            }
        }
    }

    /**
     * Null or "cloud" in any letter case gives "cloud", anything else "local"; the result only
     * labels the performance traces.
     */
    private String origin(String origin) { return origin == null || origin.toLowerCase().equals("cloud") ? "cloud" : "local"; }

    @Override
    public SearchResponse search(SearchRequest req) throws Exception {

        if (this.whitelistLinks == null || this.whitelistLinks.length == 0) {
            return SearchResponse.Empty();
        }

        SearcherWithState searcher = this.getSearcher();
        try {

            if (searcher == null || searcher.searcher == null || searcher.readerState == null) {
                logger.warning("can't search before searcher is available");
                return SearchResponse.Empty();
            }

            // A null or blank query matches all documents, which the prefilters then narrow.
            Query query = req.query == null || req.query.trim().length() == 0 ?
                    new MatchAllDocsQuery() :
                    this.getTermSearchQuery(req.query);

            query = this.applyPrefilters(query, req.preFilters, this.whitelistLinks);

            // Relevance order is kept unless the request names a sort field.
            Sort sort = Sort.RELEVANCE;
            if (req.sort != null && req.sort.by != null) {
                sort = SortHelper.GetSort(req.sort);
            }

            var _sort = sort;
            var paging = this.getPaging(req.pageToken);
            // Gives WorkaroundDrillSideways a way to apply prefilters and create collectors for
            // this request.
            var filterApplier = new SearchHelpers() {

                @Override
                public Query applyPrefilter(Query query, SearchFilter filter) {
                    return BaseSearchProvider.this.applyPrefilters(query, filter, null);
                }

                @Override
                public TopDocsCollector<?> generatCollector() {
                    // Collects skip plus pageSize hits, clamped between 1 and maxDoc, computed in
                    // long to avoid int overflow. For example, skip 20 and pageSize 10 gives 30,
                    // or 25 when the index holds 25 documents. An empty index still gets 1.
                    long requested = (long) paging.skip + req.pageSize;
                    int numHits = (int) Math.max(1, Math.min(requested, searcher.searcher.getIndexReader().maxDoc()));
                    // A totalHitsThreshold of Integer.MAX_VALUE makes the total hit count exact,
                    // which totalResults and the next page check below depend on.
                    return _sort.equals(Sort.RELEVANCE) ?
                            TopScoreDocCollector.create(numHits, null, Integer.MAX_VALUE) :
                            TopFieldCollector.create(_sort, numHits, null, Integer.MAX_VALUE);
                }
            };

            // Effectively final copies like this one and _sort exist so the lambdas can capture
            // them.
            final var _query = query;

            TopDocs td = SentryPerformanceMonitor.track(String.format("workaroundDrillSideways.search(%s)", origin(req.origin)),
                    "method", () -> this.workaroundDrillSideways.search(
                    searcher.searcher,
                    req,
                    _query,
                    searcher.readerState,
                    this.facetsConfig,
                    filterApplier,
                    paging
            ));

            SearchResponse _sResp = SentryPerformanceMonitor.track("process search results - " + origin(req.origin),
                    "task", () -> {

                        SearchResponse sResp = new SearchResponse();

                        ScoreDoc[] hits = td.scoreDocs;

                        if (td.totalHits.value > 0) {

                            // Each hit is converted on the common fork-join pool, sharing one
                            // IndexSearcher across threads.
                            var tasks = Arrays.stream(hits)
                                    .map(x -> CompletableFuture.supplyAsync(() -> ToResponseItem(x, req.query, _query, searcher.searcher)))
                                    .toArray(CompletableFuture[]::new);

                            // Waits for every conversion before the finally block releases the
                            // searcher. exceptionally keeps one failed task from throwing here;
                            // each failure is instead reported below and its item dropped.
                            CompletableFuture.allOf(tasks).exceptionally(e -> null).get();
                            sResp.results = Arrays.stream(tasks)
                                    .map(t -> {
                                        try {
                                            return (ResponseItem) t.get();
                                        } catch (Exception e) {
                                            Sentry.captureException(e);
                                        }
                                        return null;
                                    }).filter(x -> x != null)
                                    .toArray(ResponseItem[]::new);

                            // totalResults is set only when there are hits; otherwise it keeps the
                            // response's default value.
                            sResp.totalResults = (int) td.totalHits.value;
                        }

                        return sResp;
                    });

            // Filter suggestions are computed only for the first page, which is a request without
            // a page token.
            if(req.pageToken == null || req.pageToken.length() == 0) {
                SentryPerformanceMonitor.track(String.format("workaroundDrillSideways.getAggregations([%s])", origin(req.origin)),
                        "method", () -> _sResp.suggestedFilters = this.workaroundDrillSideways.getAggregations(
                                    searcher.searcher, req, _query, searcher.readerState, this.facetsConfig, filterApplier, paging));
            }

            // A token is issued only while results remain. With pageSize 10 and 25 results, skip 0
            // yields a token for skip 10, and skip 20 yields none because 30 is not below 25.
            if (paging.skip + req.pageSize < _sResp.totalResults) {
                SearchPaging nextPaging = new SearchPaging();
                nextPaging.skip = paging.skip + req.pageSize;

                _sResp.paging = new SearchPagingResponse(this.gson.toJson(nextPaging));
            }

            return _sResp;

        } finally {
            if (searcher != null && searcher.searcher != null) {
                this.releaseSearcher(searcher.searcher);
            }
        }
    }

    @Override
    public Resource get(GetResourceRequest req) throws IOException {

        SearcherWithState searcherwstate = this.getSearcher();
        try {
            if (searcherwstate == null || searcherwstate.searcher == null) {
                logger.warning("failed to get resource. No searcher available.");
                return null;
            }

            var searcher = searcherwstate.searcher;

            var docs = searcher.search(this.getGetResourceQuery(req.id), 1);

            if (docs.totalHits.value <= 0) {
                return null;
            }

            String r = searcher.doc(docs.scoreDocs[0].doc).get("_source");
            return this.gson.fromJson(r, Resource.class);
        } finally {
            if (searcherwstate != null && searcherwstate.searcher != null)
            {
                this.releaseSearcher(searcherwstate.searcher);
            }
        }
    }

    @Override
    public ListResourcesResponse list(ListResourcesRequest req) throws IOException {
        SearcherWithState searcherwstate = this.getSearcher();
        try {

            if (searcherwstate == null || searcherwstate.searcher == null) {
                logger.warning("failed to list resources. No searcher available.");
                return new ListResourcesResponse();
            }

            var searcher = searcherwstate.searcher;

            // if the linkId requested is not listed in the whitelist links, return empty
            if (this.whitelistLinks == null || Arrays.stream(this.whitelistLinks).filter(x -> x.equals(req.linkId)).count() == 0) {
                return new ListResourcesResponse();
            }

            var resp = new ListResourcesResponse();
            resp.entries = new ListResourcesResponseResourceItem[0];

            if (req == null || req.linkId == null || req.ids == null || req.ids.length == 0) {
                return resp;
            }

            // Asks for at most min(100, ids.length) matches.
            TopDocs docs = searcher.search(this.getListResourcesQuery(req.linkId, req.ids), Math.min(100, req.ids.length));

            if (docs.totalHits.value <= 0) {
                return resp;
            }

            var e = new ArrayList<ListResourcesResponseResourceItem>();
            for (ScoreDoc sdoc : docs.scoreDocs) {
                e.add(this.gson.fromJson(searcher.doc(sdoc.doc).get("_source"), ListResourcesResponseResourceItem.class));
            }

            resp.entries = e.toArray(ListResourcesResponseResourceItem[]::new);

            return resp;

        } finally {
            if (searcherwstate != null && searcherwstate.searcher != null)
            {
                this.releaseSearcher(searcherwstate.searcher);
            }
        }
    }

    @Override
    public GetByExternalIdResponse getByExternalId(GetByExternalIdRequest req) throws IOException {

        var resp = new GetByExternalIdResponse();
        resp.entries = new GetByExternalIdResponseResourceItem[0];

        if (req == null || req.externalIds == null || req.externalIds.length == 0) {
            return resp;
        }

        SearcherWithState searcherwstate = this.getSearcher();
        try {

            if (searcherwstate == null || searcherwstate.searcher == null) {
                logger.warning("failed to get resourceby external id. No searcher available.");
                return new GetByExternalIdResponse();
            }

            var searcher = searcherwstate.searcher;

            TopDocs docs = searcher.search(this.getGetResourcesByExternalIdQuery(req.externalIds), Math.min(100, req.externalIds.length));

            if (docs.totalHits.value <= 0) {
                return resp;
            }

            var e = new ArrayList<GetByExternalIdResponseResourceItem>();
            for (ScoreDoc sdoc : docs.scoreDocs) {
                e.add(toResourceItem(sdoc, searcher));
            }

            resp.entries = e.toArray(GetByExternalIdResponseResourceItem[]::new);

            return resp;
        } finally {
            if (searcherwstate != null && searcherwstate.searcher != null)
            {
                this.releaseSearcher(searcherwstate.searcher);
            }
        }
    }

    @Override
    public void close() throws IOException {}
}
