/*
 * Plain data holder of a garbage-collection count and total time in milliseconds.
 */
package io.tallatia.localsearch.diagnostics.models;

public class GCCounter {
    public long count;
    public long timeMs;
}
