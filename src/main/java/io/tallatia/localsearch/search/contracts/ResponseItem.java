/*
 * Pairs one result resource with its highlight strings.
 */
package io.tallatia.localsearch.search.contracts;

public class ResponseItem {
    public ResponseResourceItem resource;
    public String[] highlights;
}
