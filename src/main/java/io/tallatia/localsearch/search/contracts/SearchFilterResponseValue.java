/*
 * One filter value name with its count; the no-arg constructor leaves both null.
 */
package io.tallatia.localsearch.search.contracts;

public class SearchFilterResponseValue {
    public String name;
    public Integer count;

    public SearchFilterResponseValue(){}

    public SearchFilterResponseValue(String name, Integer count) {
        this.name = name;
        this.count = count;
    }
}
