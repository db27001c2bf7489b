/*
 * Plain data holder for one CPU sample: a count and two process times.
 */
package io.tallatia.localsearch.diagnostics.models;

public class CpuSample {
    public int count;
    public long processCpuTime;
    public long processTime;
}
