/*
 * Breaks indexed paths into searchable pieces by treating separators as token boundaries.
 */
package io.tallatia.localsearch.tokenizers;

import org.apache.lucene.analysis.util.CharTokenizer;

/**
 * Splits text into the parts of a path: folder names, the file's base name and its extension.
 * "docs/q3-report.pdf" gives "docs", "q3-report" and "pdf". Whitespace also ends a part.
 */
public class PathsTokenizer extends CharTokenizer {

    @Override
    protected boolean isTokenChar(int c) {
        // CharTokenizer emits only non-empty runs, so "a//b" or a leading slash yields no empty
        // token.
        return c != '/' && c != '\\' && c != '.' && !Character.isWhitespace(c);
    }
}
