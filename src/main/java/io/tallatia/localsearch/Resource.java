package io.tallatia.localsearch;

/**
 * data holds whatever JSON value the peer sent; each resource carries its own appId and linkId.
 */
public class Resource {
    public String id;
    public String externalId;
    public String appId;
    public String linkId;
    public String type;
    public String name;
    public Object data;
}
