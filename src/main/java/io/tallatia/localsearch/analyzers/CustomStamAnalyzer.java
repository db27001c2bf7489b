package io.tallatia.localsearch.analyzers;

import io.tallatia.localsearch.tokenizers.PathsTokenizer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.miscellaneous.LengthFilter;

// Analyzer splitting paths and keeping only tokens of at least 3 characters
public class CustomStamAnalyzer extends Analyzer {
  /**
   * Unlike PathLiteDelimitionAnalyzer, no lowercase or ASCII folding is applied here, so tokens
   * keep their original case and accents.
   */
  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    Tokenizer src = new PathsTokenizer();
    // Filter out tokens shorter than 3 characters
    TokenStream res = new LengthFilter(src, 3, Integer.MAX_VALUE);
    return new TokenStreamComponents(src, res);
  }
}
