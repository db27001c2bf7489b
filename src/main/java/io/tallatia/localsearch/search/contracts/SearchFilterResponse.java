/*
 * Carries suggested filter values with counts for three dimensions and combines two responses by
 * summing the counts of equal names. merge changes this object and returns it. clone gives a new
 * object sharing the same field objects.
 */
package io.tallatia.localsearch.search.contracts;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SearchFilterResponse {
    public SearchFilterResponseField appId;
    public SearchFilterResponseField type;
    public SearchFilterResponseField linkId;

    public boolean hasAny() {
        return  (appId != null && appId.values != null && appId.values.length > 0) ||
                (type != null && type.values != null && type.values.length > 0) ||
                (linkId != null && linkId.values != null && linkId.values.length > 0);
    }

    /**
     * The copy shares the field objects. merge only reassigns fields and never changes a field
     * object, so merging into the copy leaves the original as it was.
     */
    public SearchFilterResponse clone() {
        var cp = new SearchFilterResponse();
        cp.appId = this.appId;
        cp.linkId = this.linkId;
        cp.type = this.type;
        return cp;
    }

    /**
     * Returns one input unchanged when the other is null. Otherwise it groups both value lists by
     * name and sums the counts, e.g. {a:2,b:1} with {a:3} gives a:5 and b:1. The output order
     * follows the HashMap keys from groupingBy, not the input order.
     */
    private SearchFilterResponseField mergeArrays(SearchFilterResponseField a1, SearchFilterResponseField a2) {
        if (a2 == null) {
            return a1;
        } else if (a1 == null) {
            return a2;
        }

        Map<String, List<SearchFilterResponseValue>> grouped = Stream.of(a1.values, a2.values).filter(Objects::nonNull).flatMap(x -> Arrays.stream(x))
                .collect(Collectors.groupingBy(x -> x.name));
        return new SearchFilterResponseField(grouped
                .keySet()
                .stream()
                .map(k -> new SearchFilterResponseValue(
                        k,
                        grouped.get(k).stream().map(x -> x.count).reduce(0, Integer::sum)))
                .toArray(SearchFilterResponseValue[]::new));
    }

    /**
     * another must be non-null; its fields are read directly.
     */
    public SearchFilterResponse merge(SearchFilterResponse another) {
        appId = mergeArrays(this.appId, another.appId);
        type = mergeArrays(this.type, another.type);
        linkId = mergeArrays(this.linkId, another.linkId);
        return this;
    }
}
