package io.tallatia.localsearch.tokenizers;

import org.apache.lucene.analysis.ngram.EdgeNGramTokenizer;
import org.apache.lucene.util.AttributeFactory;

/**
 * Custom tokenizer for prefix+fuzzy field types which splits incoming text into searchable fragments
 * Example output: for "Squarespace", a search on "squ", "squa", "squar", or "squares" would match.
 * In a Solr schema file a prefix+fuzzy file might be configured like so:
 * {@code
 *     <!-- For Prefix + Fuzzy Text Fields -->
 *   <fieldType name="prefixFuzzy" class="solr.TextField" positionIncrementGap="100">
 *       <analyzer type="index">
 *           <tokenizer class="your.package.name.HighlightingPrefixTokenizerFactory"/>
 *       </analyzer>
 *       <analyzer type="query">
 *           <tokenizer class="solr.KeywordTokenizerFactory" />
 *           <filter class="solr.LowerCaseFilterFactory" />
 *           <filter class="solr.PorterStemFilterFactory"    />
 *       </analyzer>
 *   </fieldType>
 * }
 *
 * Defined as an extension in order to leverage Lucene's built-in edge n-gram tokenization
 */
public class HighlightingPrefixTokenizer extends EdgeNGramTokenizer {

    //Minimum and maximum prefix lengths emitted for each token
    private final static int MINGRAM_SIZE = 3;
    /**
     * Tokens shorter than 3 characters produce no grams, so "ab" is never indexed. Prefixes longer
     * than 20 characters are not emitted either.
     */
    private final static int MAXGRAM_SIZE = 20;

    public HighlightingPrefixTokenizer() {
        super(MINGRAM_SIZE, MAXGRAM_SIZE);
    }

    /**
     * Uses the same gram range as the default constructor, with a caller-supplied attribute
     * factory.
     */
    public HighlightingPrefixTokenizer(AttributeFactory attributeFactory) {
        super(attributeFactory, MINGRAM_SIZE, MAXGRAM_SIZE);
    }

    /**
     * Adds special characters and additional criteria to EdgeNgramTokenizer from upstream lucene classes
     * @param c - character
     * @return - returns true if the passed character should be tokenized and included in an index
     */
    @Override
    protected boolean isTokenChar(int c) {

        // Letters and digits of any script are accepted before the type check.
        if(Character.isLetter(c) || Character.isDigit(c)) {
            return true;
        }

        // Punctuation and symbols count as token characters, so "e-mail" stays one token with
        // prefixes "e-m", "e-ma", "e-mai" and "e-mail".
        int ctype = Character.getType(c);
        switch(ctype) {
            case Character.START_PUNCTUATION: // (, [, {
            case Character.END_PUNCTUATION: // ), ], }
            case Character.OTHER_PUNCTUATION: // !, ?, &, #, @
            case Character.CONNECTOR_PUNCTUATION: // _
            case Character.DASH_PUNCTUATION: // hyphens, em dashes and en dashes
            case Character.INITIAL_QUOTE_PUNCTUATION: // ‘“
            case Character.FINAL_QUOTE_PUNCTUATION: // ’”
            case Character.CURRENCY_SYMBOL: // $, £
            case Character.MATH_SYMBOL: // +, <, =
            case Character.OTHER_SYMBOL: // ©, ♿︎
            case Character.MODIFIER_SYMBOL: // ^, `
                return true;
        }

        // Any other type, such as whitespace, separators or control characters, ends the current
        // token.
        return false;
    }
}
