package io.tallatia.localsearch.tokenFilters;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ngram.EdgeNGramTokenFilter;

/**
 * Helper class for accessing common token filters and their defaults
 */
public final class EdgeNgramFilterHelper {

    /**
     * Returns an EdgeNGramTokenFilter configured for prefix / autocompletion searches against a TokenStream
     *
     * @param in Token stream to filter
     * @return An EdgeNGramTokenFilter emitting prefixes of 1 to 20 characters, without the original token
     */
    public static TokenStream UsePrefixEdgeNgramFilter(TokenStream in) {
        // Emits every prefix of 1 to 20 characters and drops the whole token, so "search" yields
        // "s" through "search", and a 25-character token keeps only its first 20 characters.
        return new EdgeNGramTokenFilter(in, 1, 20, false);
    }

}
