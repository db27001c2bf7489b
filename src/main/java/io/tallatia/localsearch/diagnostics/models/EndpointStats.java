/*
 * Plain data holder of timing figures and 1- and 5-minute rates for one endpoint, named by key.
 */
package io.tallatia.localsearch.diagnostics.models;

public class EndpointStats {
    public String key;
    public double avgTime;
    public long maxTime;
    public long minTime;
    public double rate5Min;
    public double rate1Min;
    public double time50;
    public double time75;
    public double time95;
}
