/*
 * Plain data holder summarizing CPU load over samples: count, average, median, upper values, max
 * and min.
 */
package io.tallatia.localsearch.diagnostics.models;

public class CpuStats {
    public int count;
    public double loadAvg;
    public double loadMed;
    public double load75;
    public double load99;
    public long loadMax;
    public long loadMin;
}
