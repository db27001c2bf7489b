/*
 * Builds the Lucene queries and result items for the document layout that FieldTypeProvider
 * writes, and overrides the hooks of BaseSearchProvider while subclasses pick the searcher. A text
 * query becomes a conjunction over its words, each word matched against every analyzed field and
 * name variant with that field's query analyzer. Prefilters add link, exact-term, trait-facet and
 * time-range filters. Id and external-id lookups are term queries, and hits are copied back into
 * response items. Field names must agree with FieldTypeProvider and TraitNames, or queries match
 * nothing.
 */
package io.tallatia.localsearch.search;

import com.google.gson.JsonParser;

import io.tallatia.localsearch.Logger;
import io.tallatia.localsearch.fields.FieldIndexAnalyzerProvider;
import io.tallatia.localsearch.fields.FieldTypeProvider;
import io.tallatia.localsearch.fields.TraitNames;
import io.tallatia.localsearch.search.contracts.DomainSearchFilter;
import io.tallatia.localsearch.search.contracts.GetByExternalIdResponseResourceItem;
import io.tallatia.localsearch.search.contracts.ResponseResourceItem;
import io.tallatia.localsearch.search.contracts.SearchFilter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermInSetQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.QueryBuilder;

/**
 * The queries and result shapes of the schema that SortedSetLocalIndexer writes through
 * FieldTypeProvider, which local and cloud indices share. Subclasses supply the searcher.
 */
public abstract class ResourceSearchProvider extends BaseSearchProvider {

    protected ResourceSearchProvider(String[] links, ThreadPoolExecutor executor, Logger logger) {
        super(executor, logger);
        setLinks(links);
    }

    /**
     * Every word must match one of the analyzed fields, analyzed as that field is.
     */
    @Override
    protected Query getTermSearchQuery(String query) {
        BooleanQuery.Builder words = new BooleanQuery.Builder();
        // Splits on runs of whitespace after trimming, so "  foo   bar " gives foo and bar. A
        // blank query gives one empty word that no analyzer turns into tokens, so the result is an
        // empty BooleanQuery.
        for (String word : query.trim().split("\\s+")) {
            BooleanQuery.Builder fields = new BooleanQuery.Builder();
            for (String field : FieldTypeProvider.TEXT_FIELDS) {
                // Each field adds a SHOULD clause, so a word matching any one field or variant is
                // enough. name alone contributes five clauses: itself and its four variants.
                addFieldQuery(fields, field, null, word);
                for (String variant : FieldTypeProvider.Variants(field)) {
                    addFieldQuery(fields, field, variant, word);
                }
            }
            BooleanQuery anyField = fields.build();
            // A word for which no analyzer yields a token adds no clause, since an empty MUST
            // clause would make the whole query match nothing.
            if (!anyField.clauses().isEmpty())
                words.add(anyField, BooleanClause.Occur.MUST);
        }
        return words.build();
    }

    private void addFieldQuery(BooleanQuery.Builder fields, String field, String variant, String word) {
        // createBooleanQuery returns null when the analyzer yields no tokens, hence the check
        // below. A word that analyzes into several tokens requires all of them.
        Query q = new QueryBuilder(FieldIndexAnalyzerProvider.QueryAnalyzer(field, variant))
            .createBooleanQuery(fieldName(field, variant), word, BooleanClause.Occur.MUST);
        if (q != null)
            fields.add(q, BooleanClause.Occur.SHOULD);
    }

    /**
     * Values of one filter field are alternatives; the fields must all match. Trait filters take
     * facet labels, identity filters the tokens that getfilters hands out. fromTime and untilTime
     * bound the modifiedAt trait; an event time frame keeps the events (start, end) that overlap it.
     */
    @Override
    protected Query applyPrefilters(Query q, SearchFilter prefilter, String[] links) {
        // The user query stays the scoring clause; every filter is added as FILTER, so it
        // restricts hits without changing scores.
        BooleanQuery.Builder b = new BooleanQuery.Builder().add(q, BooleanClause.Occur.MUST);
        if (links != null)
            b.add(anyTerm("linkId", links), BooleanClause.Occur.FILTER);
        if (prefilter == null)
            return b.build();

        DomainSearchFilter f = prefilter.mapToDomain();
        // appId, type and linkId are matched as exact StringField terms.
        filterTerms(b, "appId", f.appId);
        filterTerms(b, "type", f.type);
        filterTerms(b, "linkId", f.linkId);
        // Array filters such as f.label are passed as the varargs array itself, so a null array
        // adds nothing. label filters the labels trait through the name mapping.
        filterTrait(b, "label", f.label);
        filterTrait(b, "sentTo", f.sentTo);
        filterTrait(b, "sentFrom", f.sentFrom);
        filterTrait(b, "createdBy", f.createdBy);
        filterTrait(b, "modifiedBy", f.modifiedBy);
        filterTrait(b, "assignedTo", f.assignedTo);
        filterTrait(b, "shareddBy", f.shareddBy);
        filterTrait(b, "sharedWith", f.sharedWith);
        filterTrait(b, "class", f._class);
        filterTrait(b, "rsvp", f.rsvp);
        filterTrait(b, "status", f.status);
        if (f.hasAttachments != null)
            filterTrait(b, "hasAttachments", f.hasAttachments);
        if (f.isStarred != null)
            filterTrait(b, "isStarred", f.isStarred);
        // Bounds are inclusive, and a missing side is open: fromTime 100 alone keeps modifiedAt >=
        // 100.
        filterRange(b, "modifiedAt", f.fromTime, f.untilTime);
        // Overlap test: an event is kept when its end is not before the frame start and its start
        // is not after the frame end. For a frame from 10 to 20, an event from 5 to 12 is kept and
        // one from 21 to 30 is not.
        filterRange(b, "end", f.eventTimeFrameStart, null);
        filterRange(b, "start", null, f.eventTimeFrameEnd);
        return b.build();
    }

    private static Query anyTerm(String field, String[] values) {
        // Matches a document holding any of the values as an exact term; an empty array matches
        // nothing.
        return new TermInSetQuery(field, Arrays.stream(values).map(BytesRef::new).toArray(BytesRef[]::new));
    }

    private static void filterTerms(BooleanQuery.Builder b, String field, String[] values) {
        if (values != null && values.length > 0)
            b.add(anyTerm(field, values), BooleanClause.Occur.FILTER);
    }

    /**
     * The trait that a SearchFilter field filters, through TraitFiltersStaticValues.filterNameMapping.
     */
    private static void filterTrait(BooleanQuery.Builder b, String filterField, Object... labels) {
        // Reverse lookup of filterNameMapping: sentFrom gives sender, and a name not in the map,
        // such as status, is used as the trait name itself.
        String trait = TraitFiltersStaticValues.filterNameMapping.entrySet().stream()
            .filter(e -> e.getValue().equals(filterField))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(filterField);
        // Facet labels are searchable only as drill-down terms in FacetsConfig's shared index
        // field, each encoded from dimension and label by pathToString, so the filter builds the
        // same encoded terms.
        String dim = TraitNames.IndexedName(trait);
        if (labels != null && labels.length > 0)
            filterTerms(b, FacetsConfig.DEFAULT_INDEX_FIELD_NAME, Arrays.stream(labels)
                .map(x -> FacetsConfig.pathToString(dim, new String[] { String.valueOf(x) }))
                .toArray(String[]::new));
    }

    private static void filterRange(BooleanQuery.Builder b, String trait, Long from, Long until) {
        if (from != null || until != null)
            b.add(LongPoint.newRangeQuery(TraitNames.IndexedName(trait),
                from == null ? Long.MIN_VALUE : from, until == null ? Long.MAX_VALUE : until), BooleanClause.Occur.FILTER);
    }

    @Override
    protected Query getHighlightingQuery(String query) {
        // Uses the shared word analyzer, with SHOULD between words, so any matching word scores
        // rather than all being required.
        return new QueryBuilder(FieldIndexAnalyzerProvider.QueryAnalyzer("highlight", null))
            .createBooleanQuery(fieldName("highlight", null), query, BooleanClause.Occur.SHOULD);
    }

    @Override
    protected Query getGetResourceQuery(String id) {
        // An exact match on the internal id, not on externalId.
        return new TermQuery(new Term("id", id));
    }

    /**
     * ids are the peer's ids, indexed as externalId.
     */
    @Override
    protected Query getListResourcesQuery(String linkId, String[] ids) {
        // Both clauses are filters, so hits are unscored and must be in linkId and among ids.
        return new BooleanQuery.Builder()
            .add(new TermQuery(new Term("linkId", linkId)), BooleanClause.Occur.FILTER)
            .add(anyTerm("externalId", ids), BooleanClause.Occur.FILTER)
            .build();
    }

    @Override
    protected Query getGetResourcesByExternalIdQuery(String[] externalIds) {
        // No link clause is added here, so the same external id in two links matches both.
        return anyTerm("externalId", externalIds);
    }

    @Override
    protected GetByExternalIdResponseResourceItem toResourceItem(ScoreDoc hit, IndexSearcher searcher) throws IOException {
        // Loads the stored fields through this searcher, because a hit's doc number only means
        // something in the reader that produced it.
        return fill(new GetByExternalIdResponseResourceItem(), searcher.doc(hit.doc));
    }

    @Override
    protected ResponseResourceItem toResponseResource(Document doc) {
        return fill(new ResponseResourceItem(), doc);
    }

    /**
     * traits and data are given back as the JSON values they were stored as.
     */
    private static <T extends ResponseResourceItem> T fill(T item, Document doc) {
        item.id = doc.get("id");
        item.appId = doc.get("appId");
        item.linkId = doc.get("linkId");
        item.type = doc.get("type");
        item.externalId = doc.get("externalId");
        item.name = doc.get("name");
        // Only stored fields come back: text, content and paths are not stored, so they cannot be
        // filled.
        item.traits = doc.get("traits") == null ? null : JsonParser.parseString(doc.get("traits"));
        item.data = doc.get("data") == null ? null : JsonParser.parseString(doc.get("data"));
        return item;
    }

    @Override
    protected String fieldName(String fieldName, String nestedField) {
        // Lets BaseSearchProvider build variant names exactly as FieldTypeProvider does.
        return FieldTypeProvider.fieldName(fieldName, nestedField);
    }
}
