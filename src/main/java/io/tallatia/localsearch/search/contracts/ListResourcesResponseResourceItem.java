/*
 * Holds one listed resource as a Gson-mapped object, with data and traits kept as raw JSON trees
 * rather than typed fields.
 */
package io.tallatia.localsearch.search.contracts;

import com.google.gson.JsonElement;

/**
 * A listed resource, read from its stored "_source" as the peer sent it.
 */
public class ListResourcesResponseResourceItem {
    public String id;
    public String type;
    public String name;
    public String[] paths;
    public JsonElement data;
    public JsonElement traits;
}
