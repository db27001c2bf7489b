/*
 * Times index operations per origin: callers take a prefix from metricPrefix, start a Timer
 * context with time and close it when the operation ends, and getStats turns every timer in the
 * registry into an EndpointStats record. Each instance owns its own registry, so timings are not
 * shared between instances.
 */
package io.tallatia.localsearch.diagnostics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import io.tallatia.localsearch.Logger;
import io.tallatia.localsearch.diagnostics.models.EndpointStats;
import io.sentry.Sentry;

import java.util.SortedMap;

public class IndexMeasurementProvider {
  private MetricRegistry metricRegistry;
  private static final String LOCAL_ORIGIN = "local";
  private static final String CLOUD_ORIGIN = "cloud";

  private Logger logger;

  /**
   * Operation names appended to the origin prefix to form a timer name, such as LOCAL_SEARCH.
   */
  public static class MetricNames {
    public static final String SET_LINKS = "SET_LINKS";
    public static final String SEARCH = "SEARCH";
    public static final String GET_RESOURCE = "GET_RESOURCE";
    public static final String GET_BY_EXTERNAL_ID = "GET_BY_EXTERNAL_ID";
    public static final String LIST_RESOURCES = "LIST_RESOURCES";
    public static final String UNLOAD_INDEX = "UNLOAD_INDEX";
    public static final String RELOAD_INDEX = "RELOAD_INDEX";
    public static final String GET_STATUS = "GET_STATUS";
    public static final String GET_FILTERS = "GET_FILTERS";
    public static final String UPDATE_INDEX_RESOURCES = "UPDATE_INDEX_RESOURCES";
    public static final String DELETE_INDEX_RESOURCES = "DELETE_INDEX_RESOURCES";
  }

  public IndexMeasurementProvider(Logger logger) {
    this.logger = logger.scope("metricRegistry");
    this.metricRegistry = new MetricRegistry();
  }

  public String metricPrefix(String origin) {
    // Null or any casing of "cloud" maps to CLOUD_; every other origin, such as "Local" or
    // "desktop", maps to LOCAL_.
    return origin != null && !origin.toLowerCase().equals(CLOUD_ORIGIN)
        ? "LOCAL_"
        : "CLOUD_";
  }

  /**
   * Starts timing the given metric. Closing the returned context ends the measurement, so it can
   * be used in a try-with-resources block.
   *
   * @param prefix metric prefix, as returned by metricPrefix
   * @param key metric name
   * @return running timer context
   */
  public Timer.Context time(String prefix, String key) {
    // The registry creates the timer the first time a name is used, so a new prefix and key pair
    // needs no registration.
    return metricRegistry.timer(prefix + key).time();
  }

  public EndpointStats[] getStats() {
    if (metricRegistry == null) return new EndpointStats[0];
    // getTimers is sorted by name, so the returned array is ordered by key.
    SortedMap<String, Timer> timers = metricRegistry.getTimers();
    if (timers == null || timers.size() == 0) return new EndpointStats[0];
    return timers.keySet().stream()
        .map(
            k -> {
              EndpointStats stats = new EndpointStats();
              stats.key = k;
              // A failure on one timer is logged and reported, leaving that entry with its key and
              // whatever figures were read before the failure, while the other timers are still
              // returned.
              try {
                Timer timer = timers.get(k);
                Snapshot snap = timer.getSnapshot();
                stats.avgTime = snap.getMean();
                stats.maxTime = snap.getMax();
                stats.minTime = snap.getMin();
                stats.rate5Min = timer.getFiveMinuteRate();
                stats.rate1Min = timer.getOneMinuteRate();
                stats.time50 = snap.getMedian();
                stats.time75 = snap.get75thPercentile();
                stats.time95 = snap.get95thPercentile();
              } catch (Exception e) {
                this.logger.error("failed getting timer stats", e);
                Sentry.captureException(e);
              }
              return stats;
            })
        .toArray(EndpointStats[]::new);
  }
}
