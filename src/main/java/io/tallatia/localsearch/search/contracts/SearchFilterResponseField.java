/*
 * Wraps the array of named counts for one suggested-filter dimension; the no-arg constructor
 * leaves values null.
 */
package io.tallatia.localsearch.search.contracts;

public class SearchFilterResponseField {
    public SearchFilterResponseValue[] values;

    public SearchFilterResponseField(){}

    public SearchFilterResponseField(SearchFilterResponseValue[] values) {
        this.values = values;
    }
}
