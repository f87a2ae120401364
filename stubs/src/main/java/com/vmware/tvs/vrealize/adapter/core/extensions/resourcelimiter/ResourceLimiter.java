// Stand-in for the vROps adapter SDK's resource limiter: keeps only the top resources of a kind,
// ranked by a metric, and remembers the ranking between cycles through a cache backup.
package com.vmware.tvs.vrealize.adapter.core.extensions.resourcelimiter;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.IDtoClient;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Works on the resources of the sort definition's kind. The cache holds, per resource, the last
 * known value of the sort metric (from the cache backup, so it lasts across limiter instances).
 * Each cycle: {@link #removeNonExistingResources} forgets resources that were not collected, then
 * {@link #updateResources} records the collected values and ranks the cache: the best
 * {@code activeLimit} are active, those up to {@code totalLimit} are inactive
 * ({@link #getInactiveResources()}), the rest are dropped from both collections and the cache.
 * Resources without a value rank last; ties go by name/identifiers.
 */
public class ResourceLimiter {
    private final Logger logger;
    private final int activeLimit;
    private final SortDefinition sortDefinition;
    private final int totalLimit;
    private final ICacheBackupScheme backupScheme;
    private final List<Resource> inactiveResources = new ArrayList<>();
    private IDtoClient dtoClient;

    public ResourceLimiter(AdapterLoggerFactory loggerFactory, int activeLimit, SortDefinition sortDefinition, int totalLimit, ICacheBackupScheme backupScheme) {
        this.logger = loggerFactory.getLogger(ResourceLimiter.class);
        this.activeLimit = activeLimit;
        this.sortDefinition = sortDefinition;
        this.totalLimit = totalLimit;
        this.backupScheme = backupScheme;
    }

    /** The host's object client (it may wrap no client); kept, but this stand-in ranks from the collections alone. */
    public void setDtoClient(IDtoClient dtoClient) {
        this.dtoClient = dtoClient;
    }

    /** Forgets the cached resources of the kind that are not in the current collection. */
    public void removeNonExistingResources(ResourceCollection current, ResourceCollection monitored) {
        Map<String, String> cache = backupScheme.read(cacheName());
        int before = cache.size();
        cache.keySet().retainAll(byId(current).keySet());
        if (cache.size() != before) {
            logger.debug("Resource limiter for " + sortDefinition.getResourceKind() + " forgot " + (before - cache.size()) + " resources that were not collected");
        }
        backupScheme.write(cacheName(), cache);
    }

    /** Records the current values, ranks, drops what is beyond the total limit and finds the inactive resources. */
    public void updateResources(ResourceCollection current, ResourceCollection monitored) {
        Map<String, String> cache = backupScheme.read(cacheName());
        Map<String, Resource> currentById = byId(current);
        Map<String, Resource> monitoredById = byId(monitored);
        for (Map.Entry<String, Resource> entry : currentById.entrySet()) {
            Double value = sortValue(entry.getValue());
            if (value != null) {
                cache.put(entry.getKey(), value.toString());
            } else {
                cache.putIfAbsent(entry.getKey(), "");
            }
        }

        List<String> ranked = new ArrayList<>(cache.keySet());
        Comparator<Double> byValue = sortDefinition.getSortType() == SortType.ASCENDING ? Comparator.naturalOrder() : Comparator.reverseOrder();
        ranked.sort(Comparator.comparing((String id) -> parse(cache.get(id)), Comparator.nullsLast(byValue)).thenComparing(id -> id));

        inactiveResources.clear();
        int total = Math.max(0, totalLimit);
        int active = Math.max(0, Math.min(activeLimit, total));
        for (int rank = 0; rank < ranked.size(); rank++) {
            String id = ranked.get(rank);
            Resource inCurrent = currentById.get(id);
            Resource inMonitored = monitoredById.get(id);
            if (rank >= total) {
                cache.remove(id);
                if (inCurrent != null) current.removeResourceAndRelationships(inCurrent);
                if (inMonitored != null) monitored.removeResourceAndRelationships(inMonitored);
            } else if (rank >= active) {
                Resource inactive = inCurrent != null ? inCurrent : inMonitored;
                if (inactive != null) inactiveResources.add(inactive);
            }
        }
        if (ranked.size() > total) {
            logger.debug("Resource limiter for " + sortDefinition.getResourceKind() + " dropped " + (ranked.size() - total) + " resources beyond the top " + total);
        }
        backupScheme.write(cacheName(), cache);
    }

    /** The resources ranked after the active ones but within the total limit, as of the last update. */
    public Collection<Resource> getInactiveResources() {
        return new ArrayList<>(inactiveResources);
    }

    private String cacheName() {
        return sortDefinition.getResourceKind();
    }

    private Map<String, Resource> byId(ResourceCollection resources) {
        Map<String, Resource> byId = new LinkedHashMap<>();
        for (Resource resource : resources.getResourcesOfKind(sortDefinition.getResourceKind())) {
            byId.put(idOf(resource.getResourceKey()), resource);
        }
        return byId;
    }

    /** A stable name for a resource of the kind: its unique identifiers, else its name. */
    private static String idOf(ResourceKey key) {
        Map<String, String> unique = new TreeMap<>();
        for (ResourceIdentifierConfig identifier : key.getIdentifiers()) {
            if (identifier.isPartOfUniqueness()) {
                unique.put(identifier.getKey(), identifier.getValue());
            }
        }
        return unique.isEmpty() ? "name:" + key.getResourceName() : "id:" + unique;
    }

    /** The newest numeric value of the metric whose key ends with the sort metric, or null. */
    private Double sortValue(Resource resource) {
        MetricData newest = null;
        for (MetricData data : resource.getAllData()) {
            String key = data.getKey().toString();
            String lastSegment = key.substring(key.lastIndexOf('|') + 1);
            if (data.getValue() != null && lastSegment.equals(sortDefinition.getMetricType())
                && (newest == null || data.getTimestamp() >= newest.getTimestamp())) {
                newest = data;
            }
        }
        return newest == null ? null : newest.getValue();
    }

    private static Double parse(String value) {
        return value == null || value.isEmpty() ? null : Double.valueOf(value);
    }
}
