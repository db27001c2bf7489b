/*
 * Tokenizes with PathsTokenizer, as CustomStamAnalyzer does, then lowercases and ASCII-folds each
 * token; no length filter is applied, so short tokens are kept.
 */
package io.tallatia.localsearch.analyzers;

import io.tallatia.localsearch.tokenizers.PathsTokenizer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;

// Analyzer splits strings using the paths tokenizer
public class PathLiteDelimitionAnalyzer extends Analyzer {
  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    Tokenizer src = new PathsTokenizer();
    // Add lowercase and ascii folding filters
    TokenStream res = new LowerCaseFilter(src);
    res = new ASCIIFoldingFilter(res);
    // The tokenizer is given as the source so input is fed to it, while consumers read from the
    // end of the filter chain.
    return new TokenStreamComponents(src, res);
  }
}
