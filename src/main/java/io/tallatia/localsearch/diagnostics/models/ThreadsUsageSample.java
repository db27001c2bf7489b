/*
 * Plain data holder of one thread-count sample.
 */
package io.tallatia.localsearch.diagnostics.models;

public class ThreadsUsageSample {
    public int count;
}
