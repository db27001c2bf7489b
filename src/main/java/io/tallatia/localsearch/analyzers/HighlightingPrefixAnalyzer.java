/*
 * Builds each field's token stream from HighlightingPrefixTokenizer output, lowercased and then
 * folded to ASCII, so a token such as "Élan" ends up as "elan".
 */
package io.tallatia.localsearch.analyzers;

import io.tallatia.localsearch.tokenizers.HighlightingPrefixTokenizer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;

/**
 * Uses custom prefix tokenizer and adds lowercase and ascii filtering after tokenization
 */
public class HighlightingPrefixAnalyzer extends Analyzer {
  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    Tokenizer src = new HighlightingPrefixTokenizer();

    TokenStream res = new LowerCaseFilter(src);
    // Folding swaps accented and other non-ASCII letters for ASCII equivalents where one exists.
    res = new ASCIIFoldingFilter(res);

    return new TokenStreamComponents(src, res);
  }
}
