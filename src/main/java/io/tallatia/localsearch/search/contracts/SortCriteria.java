/*
 * Sort criteria whose Gson JSON names match their getSort strings. RELEVANCE is read and written
 * as "Default" and ALPHABETICALLY as "Alphabetical".
 */
package io.tallatia.localsearch.search.contracts;

import com.google.gson.annotations.SerializedName;

public enum  SortCriteria {
    @SerializedName("Default") RELEVANCE("Default"),
    @SerializedName("Timestamp") TIMESTAMP("Timestamp"),
    @SerializedName("Trait") TRAIT("Trait"),
    @SerializedName("Alphabetical") ALPHABETICALLY("Alphabetical");

    private String sort;

    SortCriteria(String sort) {
        this.sort = sort;
    }

    public String getSort() {
        return sort;
    }
}
