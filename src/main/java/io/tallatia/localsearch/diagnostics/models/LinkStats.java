/*
 * Plain data holder pairing a link id with its document count.
 */
package io.tallatia.localsearch.diagnostics.models;

public class LinkStats {
    public String linkId;
    public long docCount;
}
