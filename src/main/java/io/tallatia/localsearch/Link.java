/*
 * Pairs an app id with a link id; an array of these arrives through indexer.setlinks.
 */
package io.tallatia.localsearch;

public class Link {
    public String id;
    public String appId;

    public Link(){}

    public Link(String appId, String id) {
        this.appId = appId;
        this.id = id;
    }
}
