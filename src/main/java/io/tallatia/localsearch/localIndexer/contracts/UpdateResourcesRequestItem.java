/*
 * Plain data holder for one resource. data stays raw JSON, and traits keeps insertion order,
 * holding whatever values Gson decoded.
 */
package io.tallatia.localsearch.localIndexer.contracts;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * One resource as the peer sends it. id is the peer's id, indexed as externalId.
 */
public class UpdateResourcesRequestItem {
    public String id;
    public String type;
    public String name;
    public String text;
    public String content;
    public String[] paths;
    public JsonElement data;
    public LinkedHashMap<String, Object> traits;
}
