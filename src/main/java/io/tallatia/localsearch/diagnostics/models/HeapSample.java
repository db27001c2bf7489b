/*
 * Plain data holder of one heap reading: current, maximum and free bytes.
 */
package io.tallatia.localsearch.diagnostics.models;

public class HeapSample {
    public long heapSizeBytes;
    public long heapMaxSizeBytes;
    public long heapFreeSizeBytes;
}
