/*
 * Collects process health figures: heap size, thread count and CPU load are sampled every 10
 * seconds by a background scheduler into histograms that keep a 10-minute sliding window, and the
 * get*Stats methods combine a fresh sample with those histograms' snapshots. All state is static
 * and set up when the class is first loaded, so the first use of any member starts the sampling.
 * lastCpu is written only by the scheduler thread, since CPU load needs two consecutive samples.
 */
package io.tallatia.localsearch.diagnostics;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingTimeWindowArrayReservoir;
import com.codahale.metrics.Snapshot;

import io.tallatia.localsearch.diagnostics.models.CpuSample;
import io.tallatia.localsearch.diagnostics.models.CpuStats;
import io.tallatia.localsearch.diagnostics.models.GCCounter;
import io.tallatia.localsearch.diagnostics.models.HeapSample;
import io.tallatia.localsearch.diagnostics.models.HeapStats;
import io.tallatia.localsearch.diagnostics.models.ThreadUsageStats;
import io.tallatia.localsearch.diagnostics.models.ThreadsUsageSample;
import io.sentry.Sentry;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

public class DiagnosticsProvider {
  /**
   * Shared by the scheduler thread and callers of the get*Stats methods; each histogram is looked
   * up by one of the names below.
   */
  private static MetricRegistry registry = new MetricRegistry();
  private static final String USED_HEAP_MET = "heapsize";
  private static final String THREADS_COUNT_MET = "threadcount";
  private static final String CPU_LOAD_MET = "cpuload";
  // previous cpu sample, used to compute the load delta on each update
  private static CpuSample lastCpu = new CpuSample();
  private static SystemInfo sysInfo = new SystemInfo();

  static {
    // Registering with a supplier builds the histogram once, so later lookups by name in
    // updateSampleMetrics and the getters reach this same instance and its 10-minute window.
    registry.histogram(
        USED_HEAP_MET,
        () -> new Histogram(new SlidingTimeWindowArrayReservoir(10, TimeUnit.MINUTES)));
    registry.histogram(
        THREADS_COUNT_MET,
        () -> new Histogram(new SlidingTimeWindowArrayReservoir(10, TimeUnit.MINUTES)));
    registry.histogram(
        CPU_LOAD_MET,
        () -> new Histogram(new SlidingTimeWindowArrayReservoir(10, TimeUnit.MINUTES)));
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    // An initial delay of 0 takes the first sample at once; under scheduleAtFixedRate an exception
    // escaping updateSampleMetrics cancels every later run.
    executor.scheduleAtFixedRate(() -> updateSampleMetrics(), 0, 10, TimeUnit.SECONDS);
  }

  private static void updateSampleMetrics() {
    CpuSample cpu = SampleCpu();
    HeapSample mem = SampleHeap();
    ThreadsUsageSample threads = SampleThreadUsage();

    registry.histogram(USED_HEAP_MET).update(mem.heapSizeBytes);
    registry.histogram(THREADS_COUNT_MET).update(threads.count);
    // Load is the share of wall time the process spent on CPU, spread over all logical processors:
    // 5000 ms of CPU time over 10000 ms of uptime on 4 processors gives 100*5000/10000/4 = 12.5,
    // and the int cast stores 12.
    registry
        .histogram(CPU_LOAD_MET)
        .update(
            (int)
                (100.0
                    * (cpu.processCpuTime - lastCpu.processCpuTime)
                    / (cpu.processTime - lastCpu.processTime)
                    / cpu.count));
    // Must come after the update so the next run measures the delta over just the interval since
    // this sample.
    lastCpu = cpu;
  }

  public static HeapStats getHeapStats() {
    HeapSample heap = SampleHeap();
    Histogram heapHist = registry.histogram(USED_HEAP_MET);
    Snapshot snap = heapHist == null ? null : heapHist.getSnapshot();
    HeapStats ret = new HeapStats();
    ret.heapMaxSizeBytes = heap.heapMaxSizeBytes;
    // Each figure falls back to the live sample when no snapshot is available.
    ret.heapSizeAvg = snap == null ? heap.heapSizeBytes : snap.getMean();
    ret.heapSizeMedian = snap == null ? heap.heapSizeBytes : snap.getMedian();
    ret.heapSize75 = snap == null ? heap.heapSizeBytes : snap.get75thPercentile();
    ret.heapSize99 = snap == null ? heap.heapSizeBytes : snap.get99thPercentile();
    ret.heapSizeMax = snap == null ? heap.heapSizeBytes : snap.getMax();
    return ret;
  }

  public static ThreadUsageStats getThreadUsageStats() {
    ThreadsUsageSample th = SampleThreadUsage();
    Histogram hist = registry.histogram(THREADS_COUNT_MET);
    Snapshot snap = hist == null ? null : hist.getSnapshot();
    ThreadUsageStats ret = new ThreadUsageStats();
    ret.countAvg = snap == null ? th.count : snap.getMean();
    ret.countMed = snap == null ? th.count : snap.getMedian();
    ret.count75 = snap == null ? th.count : snap.get75thPercentile();
    ret.count99 = snap == null ? th.count : snap.get99thPercentile();
    ret.countMax = snap == null ? th.count : snap.getMax();
    ret.countMin = snap == null ? th.count : snap.getMin();
    return ret;
  }

  public static CpuStats getCpuStats() {
    CpuSample cpu = SampleCpu();
    Histogram hist = registry.histogram(CPU_LOAD_MET);
    Snapshot snap = hist == null ? null : hist.getSnapshot();
    CpuStats ret = new CpuStats();
    ret.count = cpu.count;
    // Unlike heap and threads, a missing snapshot gives -1, because a single CPU sample carries no
    // load on its own.
    ret.loadAvg = snap == null ? -1 : snap.getMean();
    ret.loadMed = snap == null ? -1 : snap.getMedian();
    ret.load75 = snap == null ? -1 : snap.get75thPercentile();
    ret.load99 = snap == null ? -1 : snap.get99thPercentile();
    ret.loadMax = snap == null ? -1 : snap.getMax();
    ret.loadMin = snap == null ? -1 : snap.getMin();
    return ret;
  }

  public static CpuSample SampleCpu() {
    CpuSample sample = new CpuSample();
    try {
      OperatingSystem os = sysInfo.getOperatingSystem();
      OSProcess proc = os.getProcess(os.getProcessId());
      sample.count = sysInfo.getHardware().getProcessor().getLogicalProcessorCount();
      // Total CPU time is user plus kernel time; paired with uptime it feeds the delta in
      // updateSampleMetrics.
      sample.processCpuTime = proc.getUserTime() + proc.getKernelTime();
      sample.processTime = proc.getUpTime();

    } catch (Exception ex) {
      Sentry.captureException(ex);
    }

    return sample;
  }

  public static HeapSample SampleHeap() {
    HeapSample stats = new HeapSample();
    // totalMemory is the heap the JVM has currently committed, and this is the value the heapsize
    // histogram records.
    stats.heapSizeBytes = Runtime.getRuntime().totalMemory();
    stats.heapMaxSizeBytes = Runtime.getRuntime().maxMemory();
    stats.heapFreeSizeBytes = Runtime.getRuntime().freeMemory();

    return stats;
  }

  public static GCCounter GetGCStats() {
    GCCounter stats = new GCCounter();
    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
      long count = gc.getCollectionCount();
      // Values of zero or less are skipped, since the MXBean reports -1 when a collector does not
      // define the figure.
      if (count > 0) {
        stats.count += count;
      }
      long time = gc.getCollectionTime();
      if (time > 0) {
        stats.timeMs += time;
      }
    }
    return stats;
  }

  public static ThreadsUsageSample SampleThreadUsage() {
    ThreadsUsageSample stats = new ThreadsUsageSample();
    // Counts live threads, daemon and non-daemon alike.
    stats.count = ManagementFactory.getThreadMXBean().getThreadCount();
    return stats;
  }
}
