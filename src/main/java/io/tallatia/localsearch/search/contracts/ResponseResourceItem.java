/*
 * Describes one result resource; traits and data are held as untyped Object values.
 */
package io.tallatia.localsearch.search.contracts;

public class ResponseResourceItem {
    public String id;
    public String appId;
    public String linkId;
    public String type;
    public String externalId;
    public String name;
    public Object traits;
    public Object data;
}
