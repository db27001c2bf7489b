/*
 * Sends each call to a cloud or a local IIndexManager and times it with a metric named by origin
 * and operation. Requests carrying an origin go to one manager chosen by that origin; setLinks
 * goes to both, while unload, reload and status go only to the cloud manager. Index stats from
 * both are concatenated, cloud first. Each timer is closed by try-with-resources, so it stops even
 * when the wrapped call throws.
 */
package io.tallatia.localsearch.handlers;

import com.codahale.metrics.Timer;

import io.tallatia.localsearch.GetByExternalIdRequest;
import io.tallatia.localsearch.GetResourceRequest;
import io.tallatia.localsearch.Link;
import io.tallatia.localsearch.Resource;
import io.tallatia.localsearch.diagnostics.IndexMeasurementProvider;
import io.tallatia.localsearch.diagnostics.IndexMeasurementProvider.MetricNames;
import io.tallatia.localsearch.diagnostics.models.LinkStats;
import io.tallatia.localsearch.search.contracts.GetByExternalIdResponse;
import io.tallatia.localsearch.search.contracts.GetFiltersRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesRequest;
import io.tallatia.localsearch.search.contracts.ListResourcesResponse;
import io.tallatia.localsearch.search.contracts.SearchRequest;
import io.tallatia.localsearch.search.contracts.SearchResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class IndexManagerMixer implements IIndexManager {
    private IIndexManager cloudManager, localManager;
    private IndexMeasurementProvider metricTracker;

    private static final String LOCAL_ORIGIN = "local";
    private static final String CLOUD_ORIGIN = "cloud";

    public IndexManagerMixer(IIndexManager cloudManager, IIndexManager localManager, IndexMeasurementProvider tracker) {
        this.cloudManager = cloudManager;
        this.localManager = localManager;
        this.metricTracker = tracker;
    }

    /**
     * Only a case-insensitive "local" selects the local manager; null and every other value, e.g.
     * "Cloud" or "remote", select the cloud manager.
     */
    private IIndexManager getManager(String origin) {
        if (origin == null) 
            return cloudManager;
        
        return origin.toLowerCase().equals(LOCAL_ORIGIN) ? localManager : cloudManager;
    }

    private String metricPrefix(String origin) {
        return metricTracker.metricPrefix(origin);
    }

    private Timer.Context time(String prefix, String key) {
        return metricTracker.time(prefix, key);
    }

    @Override
    public Object setLinks(Link[] links) {
        // Cloud is updated before local, each with its own timer; if the cloud call throws, the
        // local manager does not receive the links.
        try (Timer.Context ctx = time(metricPrefix(CLOUD_ORIGIN), MetricNames.SET_LINKS)) {
            cloudManager.setLinks(links);
        }
        try (Timer.Context ctx = time(metricPrefix(LOCAL_ORIGIN), MetricNames.SET_LINKS)) {
            localManager.setLinks(links);
        }
        return null;
    }

    @Override
    public SearchResponse search(SearchRequest req) throws Exception {
        // The metric prefix is built from the raw origin, while routing uses the lower-cased
        // comparison in getManager.
        try (Timer.Context ctx = time(metricPrefix(req.origin), MetricNames.SEARCH)) {
            return getManager(req.origin).search(req);
        }
    }

    @Override
    public Resource getResource(GetResourceRequest req) throws IOException {
        try (Timer.Context ctx = time(metricPrefix(req.origin), MetricNames.GET_RESOURCE)) {
            return getManager(req.origin).getResource(req);
        }
    }

    @Override
    public GetByExternalIdResponse getResourceByExternalId(GetByExternalIdRequest req) throws IOException {
        try (Timer.Context ctx = time(metricPrefix(req.origin), MetricNames.GET_BY_EXTERNAL_ID)) {
            return getManager(req.origin).getResourceByExternalId(req);
        }
    }

    @Override
    public ListResourcesResponse listResources(ListResourcesRequest req) throws IOException {
        try (Timer.Context ctx = time(metricPrefix(req.origin), MetricNames.LIST_RESOURCES)) {
            return getManager(req.origin).listResources(req);
        }
    }

    @Override
    public Boolean unloadIndex() throws IOException {
        try (Timer.Context ctx = time(metricPrefix(CLOUD_ORIGIN), MetricNames.UNLOAD_INDEX)) {
            // Only the cloud manager is unloaded; the local manager is not called.
            return cloudManager.unloadIndex();
        }
    }

    @Override
    public Boolean reloadIndex() throws IOException {
        try (Timer.Context ctx = time(metricPrefix(CLOUD_ORIGIN), MetricNames.RELOAD_INDEX)) {
            return cloudManager.reloadIndex();
        }
    }

    @Override
    public String getStatus() {
        try (Timer.Context ctx = time(metricPrefix(CLOUD_ORIGIN), MetricNames.GET_STATUS)) {
            return cloudManager.getStatus();
        }
    }

    @Override
    public Map<String, Object> getFilters(GetFiltersRequest req) throws IOException, InterruptedException {
        // A null request is routed to the cloud manager and passed through unchanged, so the
        // chosen manager must accept null.
        try (Timer.Context ctx = time(metricPrefix(req == null ? null : req.origin), MetricNames.GET_FILTERS)) {
            return getManager(req == null ? null : req.origin).getFilters(req);
        }
    }

    @Override
    public LinkStats[] getIndexStats() {
        // Not timed; the result holds the cloud entries followed by the local ones.
        return ArrayUtils.addAll(cloudManager.getIndexStats(), localManager.getIndexStats());
    }

}
