/*
 * Plain data holder gathering endpoint, CPU, GC, heap, thread, per-link index and index-directory
 * statistics into one response.
 */
package io.tallatia.localsearch.diagnostics.models;

public class StatsResponse {
    public EndpointStats[] endpoints;
    public CpuStats cpu;
    public GCCounter gc;
    public HeapStats heap;
    public ThreadUsageStats threads;
    public LinkStats[] indices;
    public DirectoryStats localIndexDir;
}
