/*
 * Chooses the Lucene analyzer for a field and its optional variant, both when indexing and when
 * analyzing query words. SetAnalyzer fills a caller's map with a fresh analyzer for the base field
 * name and for each variant name. QueryAnalyzer sends prefix and highlight fields to one shared
 * word analyzer, and caches the index analyzer for every other field name in a concurrent map. A
 * known variant name takes precedence over the field name, and any field without a special case
 * falls back to StandardAnalyzer.
 */
package io.tallatia.localsearch.fields;

import io.tallatia.localsearch.analyzers.CustomStamAnalyzer;
import io.tallatia.localsearch.analyzers.HighlightingPrefixAnalyzer;
import io.tallatia.localsearch.analyzers.HighlightingSearchAnalyzer;
import io.tallatia.localsearch.analyzers.PathLiteDelimitionAnalyzer;
import io.tallatia.localsearch.tokenFilters.EdgeNgramFilterHelper;
import io.tallatia.localsearch.tokenFilters.WordDelimiterGraphFilterHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * The analyzer each field is indexed with, and the one a text query on it goes through.
 */
public class FieldIndexAnalyzerProvider {
    /**
     * Lucene analyzers reuse token streams per thread, so this single instance may serve
     * concurrent queries.
     */
    private static final Analyzer WORDS_ANALYZER = new HighlightingSearchAnalyzer();
    /**
     * Keyed by the full field name, e.g. name.stem. Entries are built lazily and never removed, so
     * each distinct field name builds its analyzer once for the life of the process.
     */
    private static final Map<String, Analyzer> QUERY_ANALYZERS = new ConcurrentHashMap<>();

    /**
     * Puts the index-time analyzer of the field, and of each of its variants, into the map.
     */
    public static void SetAnalyzer(String field, Map<String, Analyzer> map) {
        // The base field is passed a null variant, so it gets the field-level analyzer from the
        // second switch.
        map.put(field, IndexAnalyzer(field, null));
        for (String variant : FieldTypeProvider.Variants(field)) {
            // Keys follow fieldName, the same naming AddField uses for the variant fields it
            // writes, so each variant field finds its analyzer. For name this adds
            // name.lite_delim, name.prefix, name.join and name.stem.
            map.put(FieldTypeProvider.fieldName(field, variant), IndexAnalyzer(field, variant));
        }
    }

    /**
     * Fields indexed as prefixes of each word are queried with the whole words, lowercased and
     * folded; every other field is queried through its own index analyzer.
     */
    public static Analyzer QueryAnalyzer(String field, String variant) {
        // The highlight field is matched by name because its query arrives with a null variant.
        // Both cases return before the cache, so they never enter QUERY_ANALYZERS.
        if ("prefix".equals(variant) || field.equals("highlight"))
            return WORDS_ANALYZER;
        // For every other field the query is analyzed exactly as the index was, so query terms
        // line up with indexed terms. For example, type uses KeywordAnalyzer, so a query word must
        // equal the whole indexed type.
        return QUERY_ANALYZERS.computeIfAbsent(FieldTypeProvider.fieldName(field, variant), k -> IndexAnalyzer(field, variant));
    }

    private static Analyzer IndexAnalyzer(String field, String variant) {
        // An unknown variant falls out of this switch, and the field name decides instead.
        if (variant != null) {
            switch (variant) {
                // The same analyzer as the paths field below.
                case "lite_delim":
                    return new PathLiteDelimitionAnalyzer();
                case "stem":
                    return new CustomStamAnalyzer();
                case "prefix":
                    // Every prefix of each word, for autocompletion.
                    return new Analyzer() {
                        @Override
                        protected TokenStreamComponents createComponents(String fieldName) {
                            Tokenizer src = new StandardTokenizer();
                            TokenStream res = new ASCIIFoldingFilter(new LowerCaseFilter(src));
                            // Lowercasing and folding come before the edge n-grams, so the
                            // prefixes are built from the normalized word, e.g. from resume rather
                            // than Résumé.
                            return new TokenStreamComponents(src, EdgeNgramFilterHelper.UsePrefixEdgeNgramFilter(res));
                        }
                    };
                case "join":
                    // The parts of words joined by case changes, numbers and punctuation.
                    return new Analyzer() {
                        @Override
                        protected TokenStreamComponents createComponents(String fieldName) {
                            // Whitespace tokenizing keeps words like FooBar2 whole so the
                            // delimiter filter can split them at the case change and the number.
                            // Lowercasing runs after the split because the split needs the
                            // original case.
                            Tokenizer src = new WhitespaceTokenizer();
                            TokenStream res = WordDelimiterGraphFilterHelper.UseDefaultWordDelimiterGraphSettings(src);
                            return new TokenStreamComponents(src, new ASCIIFoldingFilter(new LowerCaseFilter(res)));
                        }
                    };
            }
        }
        // The field-level choice, used for base fields and for variants not listed above.
        switch (field) {
            case "type":
                // type becomes one whole token, so only an exact type matches.
                return new KeywordAnalyzer();
            case "paths":
                return new PathLiteDelimitionAnalyzer();
            case "highlight":
                return new HighlightingPrefixAnalyzer();
            default:
                // Every other field, including name, text and content, gets StandardAnalyzer.
                return new StandardAnalyzer();
        }
    }
}
