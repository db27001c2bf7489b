package io.tallatia.localsearch;

/**
 * String-only record; each resource carries its own appId and linkId.
 */
public class Resource {
    public String id;
    public String externalId;
    public String appId;
    public String linkId;
    public String type;
    public String name;
    public String data;
}
