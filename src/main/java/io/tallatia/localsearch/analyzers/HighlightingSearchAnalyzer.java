/*
 * Splits text at whitespace into whole words, then lowercases and ASCII-folds them, so "Café Noir"
 * yields "cafe" and "noir"; every field name gets the same chain.
 */
package io.tallatia.localsearch.analyzers;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;

// Analyzer splitting on whitespace into whole words, lowercased and ascii folded
public class HighlightingSearchAnalyzer extends Analyzer {
  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    // Punctuation stays part of the word, so "noir," keeps its comma.
    Tokenizer src = new WhitespaceTokenizer();

    TokenStream res = new LowerCaseFilter(src);
    res = new ASCIIFoldingFilter(res);

    return new TokenStreamComponents(src, res);
  }
}
