/*
 * Gives the two directions a search sort can take; SortHelper reverses the Lucene sort only for
 * DESCENDING.
 */
package io.tallatia.localsearch.search.contracts;

import com.google.gson.annotations.SerializedName;

/**
 * SerializedName sets the JSON form, so ASCENDING reads and writes as Ascending.
 */
public enum SortOrder {
    @SerializedName("Ascending") ASCENDING,
    @SerializedName("Descending") DESCENDING
}
