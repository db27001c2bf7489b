/*
 * Turns resource values into Lucene fields, choosing by field name how each value is kept: stored,
 * an exact term, analyzed text with term vectors, a facet label, a sort key or a numeric point.
 * The string, long, array and trait overloads of AddField all add to the caller's Document. The
 * field names they produce, including variant names from fieldName and trait names from
 * TraitNames, are the names the search side queries and FieldIndexAnalyzerProvider supplies
 * analyzers for. Facet fields only take effect once the document passes through a FacetsConfig
 * such as the one createFacetConfig returns.
 */
package io.tallatia.localsearch.fields;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.util.BytesRef;

/**
 * How each field of a resource is written, so that search, get, list, delete and sort find it.
 */
public class FieldTypeProvider {
    /**
     * The analyzed fields that a text query is matched against.
     */
    public static final String[] TEXT_FIELDS = { "name", "text", "content", "paths", "highlight" };
    /**
     * Each entry must match a variant case in FieldIndexAnalyzerProvider.IndexAnalyzer. A variant
     * missing there would fall back to the analyzer for name.
     */
    private static final String[] NAME_VARIANTS = { "lite_delim", "prefix", "join", "stem" };

    /**
     * Term vectors with positions and offsets, which the FastVectorHighlighter reads.
     */
    private static final FieldType STORED_WITH_VECTORS = vectorsType(true);
    /**
     * Variant fields keep vectors but are not stored, since the base name field already stores the
     * text.
     */
    private static final FieldType VECTORS_ONLY = vectorsType(false);
    private static final FacetsConfig.DimConfig MULTI_VALUED = new FacetsConfig.DimConfig();
    private static final Gson gson = new Gson();

    static {
        // Runs at class initialization, so every config from createFacetConfig sees multiValued
        // already set.
        MULTI_VALUED.multiValued = true;
    }

    private static FieldType vectorsType(boolean stored) {
        FieldType type = new FieldType();
        type.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
        type.setTokenized(true);
        type.setStored(stored);
        type.setStoreTermVectors(true);
        type.setStoreTermVectorPositions(true);
        type.setStoreTermVectorOffsets(true);
        // Frozen, so the shared instance cannot be changed through any Field that uses it.
        type.freeze();
        return type;
    }

    /**
     * The one place variant fields are named: "name" with "prefix" is "name.prefix".
     */
    public static String fieldName(String field, String variant) {
        // A null variant means the base field, so fieldName("name", null) is just name.
        return variant == null ? field : field + "." + variant;
    }

    /**
     * name is also indexed under each variant, each with its own analyzer.
     */
    public static String[] Variants(String field) {
        // Every other field gets an empty array, so loops over its variants add nothing.
        return field.equals("name") ? NAME_VARIANTS : new String[0];
    }

    /**
     * Every dimension may hold several values in one document: a trait list gives one label per
     * element.
     */
    public static FacetsConfig createFacetConfig() {
        // The default is overridden instead of configuring each dimension, so dimensions named
        // only at indexing time, like traits.labels, are covered too.
        return new FacetsConfig() {
            @Override
            protected DimConfig getDefaultDimConfig() {
                return MULTI_VALUED;
            }
        };
    }

    public static void AddField(String name, String value, Document doc) {
        // Null and empty values add nothing, so a missing field is absent rather than indexed as
        // an empty term.
        if (value == null || value.isEmpty())
            return;
        switch (name) {
            case "_source":
            case "data":
                // Stored only: these come back with results but cannot be searched.
                doc.add(new StoredField(name, value));
                break;
            case "appId":
            case "type":
            case "linkId":
                // The facet label feeds the facet counts, while the StringField after the
                // fall-through serves term filters such as anyTerm on linkId.
                doc.add(new SortedSetDocValuesFacetField(name, value));
                // facet dimensions are exact terms too
            case "externalId":
            case "id":
            case "ownerId":
                // StringField keeps the whole value as one untokenized term, so lookups and
                // filters must give the exact value, case included.
                doc.add(new StringField(name, value, Field.Store.YES));
                break;
            case "name":
                // Stored with vectors, so results return the name and the highlighter can read its
                // offsets.
                doc.add(new Field(name, value, STORED_WITH_VECTORS));
                for (String variant : NAME_VARIANTS) {
                    // The same text goes under name.lite_delim, name.prefix, name.join and
                    // name.stem, each analyzed by its own variant analyzer.
                    doc.add(new Field(fieldName(name, variant), value, VECTORS_ONLY));
                }
                // A lowercased sort key, so sorting by name ignores case: apple sorts before
                // Banana.
                doc.add(new SortedDocValuesField(name, new BytesRef(value.toLowerCase())));
                break;
            case "highlight":
                // highlight also keeps vectors for highlighting, but it has no variants and no
                // sort key.
                doc.add(new Field(name, value, STORED_WITH_VECTORS));
                break;
            default:
                // Any other field, e.g. text, content and paths, is searchable but not stored, so
                // results cannot return it.
                doc.add(new TextField(name, value, Field.Store.NO));
        }
    }

    /**
     * A time in epoch milliseconds: a range, a sort and a stored value.
     */
    public static void AddField(String name, long value, Document doc) {
        // The point serves range queries, the doc values serve sorting, and the stored copy
        // returns the value; all three share the name.
        doc.add(new LongPoint(name, value));
        doc.add(new NumericDocValuesField(name, value));
        doc.add(new StoredField(name, value));
    }

    public static void AddField(String name, String[] values, Document doc) {
        // A null array adds nothing; null or empty elements are then skipped by the string
        // overload.
        if (values == null)
            return;
        for (String value : values) {
            // Each element follows the per-name rules above, so paths adds one text field per
            // path.
            AddField(name, value, doc);
        }
    }

    /**
     * The traits are stored as JSON. Each one is a facet dimension and a sort field under
     * TraitNames.IndexedName, with a label per value; a value that is a time is also a point.
     */
    public static void AddField(String name, Map<String, Object> traits, Document doc) {
        if (traits == null)
            return;
        // The whole map is kept as one stored JSON string, which is parsed back when the document
        // is returned.
        doc.add(new StoredField(name, gson.toJson(traits)));
        for (Map.Entry<String, Object> trait : traits.entrySet()) {
            String field = TraitNames.IndexedName(trait.getKey());
            // A list trait yields one label per element, and any other value counts as a single
            // element. For example, labels [a, b] adds labels a and b under traits.labels.
            List<?> values = trait.getValue() instanceof List ? (List<?>) trait.getValue() : Collections.singletonList(trait.getValue());
            for (Object value : values) {
                String label = TraitLabel(value);
                // Null values and values with an empty label are skipped, so they are neither
                // faceted nor sortable.
                if (label == null || label.isEmpty())
                    continue;
                doc.add(new SortedSetDocValuesFacetField(field, label));
                // The same label also goes into sorted-set doc values under the trait name, which
                // allows sorting by trait and several values per document.
                doc.add(new SortedSetDocValuesField(field, new BytesRef(label)));
                // Numbers and ISO-8601 instants also become a LongPoint for filterRange; e.g. a
                // value of 12.9 becomes point 12.
                Long time = TimeValue(value);
                if (time != null)
                    doc.add(new LongPoint(field, time));
            }
        }
    }

    /**
     * An identity (an object with name, email, alias, username) is labelled with the Base64 of
     * "name||N||email||E||alias||A||username||U"; a whole number without its ".0".
     */
    private static String TraitLabel(Object value) {
        if (value instanceof Map) {
            Map<?, ?> identity = (Map<?, ?>) value;
            // Missing members become empty strings, so an identity holding only a name x gives
            // name||x||email||||alias||||username||.
            String decoded = String.format("name||%s||email||%s||alias||%s||username||%s",
                part(identity, "name"), part(identity, "email"), part(identity, "alias"), part(identity, "username"));
            // Identity filters must pass back this exact encoded token to match.
            return Base64.getEncoder().encodeToString(decoded.getBytes(StandardCharsets.UTF_8));
        }
        // Gson decodes JSON numbers into maps as doubles, so 3 arrives as 3.0. A whole number is
        // labelled 3, while 2.5 keeps its toString form.
        if (value instanceof Number && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue()))
            return String.valueOf(((Number) value).longValue());
        // Strings and booleans use toString, so true is labelled true.
        return value == null ? null : value.toString();
    }

    private static String part(Map<?, ?> identity, String key) {
        Object value = identity.get(key);
        // Absent or null members read as empty, so the label always has all four parts.
        return value == null ? "" : value.toString();
    }

    /**
     * An ISO-8601 instant or a number, as epoch milliseconds; null for anything else.
     */
    private static Long TimeValue(Object value) {
        // Any number counts as a time, truncated toward zero by longValue.
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof String) {
            try {
                // A string that is not an instant, such as hello or a date without a time, yields
                // null, and no point is added.
                return Instant.parse((String) value).toEpochMilli();
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        return null;
    }
}
