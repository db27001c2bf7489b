/*
 * Maps a trait key to the index field name used for its facet, sort and point fields, keeping
 * those apart from the resource's own fields.
 */
package io.tallatia.localsearch.fields;

/**
 * Traits are indexed apart from the resource's own fields, under their name behind a prefix.
 */
public class TraitNames {
    private static final String PREFIX = "traits.";

    /**
     * "labels" is indexed as "traits.labels": the facet dimension, the sort field and, for times,
     * the point field of that trait.
     */
    public static String IndexedName(String trait) {
        return PREFIX + trait;
    }
}
