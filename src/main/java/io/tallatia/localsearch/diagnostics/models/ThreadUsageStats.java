/*
 * Plain data holder summarizing thread counts over samples: average, median, upper values, max and
 * min.
 */
package io.tallatia.localsearch.diagnostics.models;

public class ThreadUsageStats {
    public double countAvg;
    public double countMed;
    public double count75;
    public double count99;
    public long countMax;
    public long countMin;
}
