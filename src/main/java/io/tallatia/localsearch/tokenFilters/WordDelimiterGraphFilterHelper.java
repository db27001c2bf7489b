package io.tallatia.localsearch.tokenFilters;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;

/**
 * Helper class for accessing common token filters and their defaults
 */
public final class WordDelimiterGraphFilterHelper {

    /**
     * No catenate or preserve-original flag is set, so only the split parts are emitted:
     * "PowerShot" gives "Power" and "Shot", and "SD500" gives "SD" and "500".
     */
    private final static int _configurationFlags =  WordDelimiterGraphFilter.GENERATE_WORD_PARTS | WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS | WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE | WordDelimiterGraphFilter.SPLIT_ON_NUMERICS | WordDelimiterGraphFilter.STEM_ENGLISH_POSSESSIVE;

    /**
     * Returns a WordDelimitedGraphFilter with the recommended configuration.
     * This configuration provides these settings:
     * <ul>
     *     <li>Generate word parts and number parts from tokens</li>
     *     <li>Split tokens at letter-number transitions</li>
     *     <li>Split tokens at lower-case to upper-case transitions</li>
     *     <li>Remove possessive apostrophe-s suffixes from alphabetic tokens</li>
     *     <li>Remove "stand-alone" dashes and underscores from token streams i.e. " - " and " _ "</li>
     * </ul>
     * @param in Tokenizer containing the token stream
     * @return A WordDelimitedGraphFilter with the recommended configuration
     */
    public static TokenStream UseDefaultWordDelimiterGraphSettings(TokenStream in) {

        // Null protected words means no token is exempt from splitting.
        return new WordDelimiterGraphFilter(in, _configurationFlags, null);
    }
}
