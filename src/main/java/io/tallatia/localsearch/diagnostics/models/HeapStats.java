/*
 * Plain data holder summarizing heap size over samples, alongside the heap maximum in bytes.
 */
package io.tallatia.localsearch.diagnostics.models;

public class HeapStats {
    public long heapMaxSizeBytes;
    public double heapSizeAvg;
    public double heapSizeMedian;
    public double heapSize75;
    public double heapSize99;
    public long heapSizeMax;
}
