package io.tallatia.localsearch.search;

import java.util.Map;

/**
 * Filter names and values that do not come from the index.
 */
public class TraitFiltersStaticValues {
    /**
     * Trait name to the SearchFilter field that filters it, where the two differ.
     */
    public static Map<String, String> filterNameMapping = Map.of(
        "sender", "sentFrom",
        "recipients", "sentTo",
        "labels", "label",
        "assignees", "assignedTo",
        "sharedBy", "shareddBy"
    );

    /**
     * Values offered for a trait and type even when no document holds them. The code fixes none.
     */
    public static Map<String, Map<String, Object[]>> filters = Map.of();
}
