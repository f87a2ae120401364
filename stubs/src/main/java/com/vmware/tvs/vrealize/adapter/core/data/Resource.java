// Stand-in for the vROps adapter SDK's resource: key, data, events, status and parent/child links.
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.events.ExternalEvent;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceDtoKey;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resources are equal when their keys are equal. Links are two-way: {@code a.addChild(b)} also makes
 * {@code a} a parent of {@code b}; a resource holds at most one relative per key. The collections
 * returned by the getters are copies, so a caller may change links while iterating them.
 */
public class Resource {
    private final ResourceKey resourceKey;
    private final Integer resourceId;
    private final ResourceDto resourceDto;
    private String resourceKindName;
    private final Map<MetricKey, List<MetricData>> data = new LinkedHashMap<>();
    private final List<ExternalEvent> events = new ArrayList<>();
    private final Map<ResourceKey, Resource> parents = new LinkedHashMap<>();
    private final Map<ResourceKey, Resource> children = new LinkedHashMap<>();
    private CommonConstants.ResourceStatusEnum status;
    private String statusMessage;
    private boolean notExisting;

    public Resource(ResourceKey resourceKey) {
        this(resourceKey, null, null);
    }

    /** A resource for a configured resource: key and id come from the configuration. */
    public Resource(ResourceConfig resourceConfig) {
        this(resourceConfig.getResourceKey(), resourceConfig.getResourceId(), null);
    }

    /** A resource known to the host through the Suite API; {@link #getResourceDto()} returns the object. */
    public Resource(ResourceDto resourceDto) {
        this(keyOf(resourceDto), null, resourceDto);
    }

    private static ResourceKey keyOf(ResourceDto resourceDto) {
        ResourceDtoKey key = resourceDto.getResourceKey();
        return new ResourceKey(key.getName(), key.getResourceKindKey(), key.getAdapterKindKey(), key.getResourceIdentifiers());
    }

    private Resource(ResourceKey resourceKey, Integer resourceId, ResourceDto resourceDto) {
        this.resourceKey = resourceKey;
        this.resourceId = resourceId;
        this.resourceDto = resourceDto;
    }

    public ResourceKey getResourceKey() { return resourceKey; }
    public String getResourceKind() { return resourceKey.getResourceKind(); }
    public String getResourceName() { return resourceKey.getResourceName(); }
    public String getAdapterKind() { return resourceKey.getAdapterKind(); }

    /** The host's id when built from a configuration, else null. */
    public Integer getResourceId() { return resourceId; }

    /** The Suite API object this resource was built from, else null. */
    public ResourceDto getResourceDto() { return resourceDto; }

    public void setResourceKindName(String resourceKindName) { this.resourceKindName = resourceKindName; }

    /** The value of the key's identifier with this key, or null when there is none. */
    public String getIdentifierValue(String key) { return resourceKey.getIdentifierValue(key); }

    // ---- data ----

    public void addData(MetricData metricData) {
        data.computeIfAbsent(metricData.getKey(), k -> new ArrayList<>()).add(metricData);
    }

    /** Adds a numeric value stamped with the current time; the key is parsed with {@link MetricKey#parseMetricKey}. */
    public void addData(String metricKey, double value) {
        addData(new MetricData(MetricKey.parseMetricKey(metricKey), System.currentTimeMillis(), value));
    }

    public void addAllData(Collection<MetricData> metricData) {
        for (MetricData each : metricData) {
            addData(each);
        }
    }

    /** The data held for this key (property flag ignored), oldest first; empty if none. */
    public Collection<MetricData> getData(MetricKey metricKey) {
        List<MetricData> values = data.get(metricKey);
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /** All data held, grouped by key in the order the keys were first added. */
    public Collection<MetricData> getAllData() {
        List<MetricData> all = new ArrayList<>();
        for (List<MetricData> values : data.values()) {
            all.addAll(values);
        }
        return all;
    }

    /**
     * The newest value for this key as a string (on equal timestamps the one added last): string
     * data as is (possibly null), numbers without a trailing ".0" ("5", "2.5").
     *
     * @throws NoMatchingMetricKeyFoundException when the resource holds no data for the key
     */
    public String getLatestStringDataValue(MetricKey metricKey) throws NoMatchingMetricKeyFoundException {
        List<MetricData> values = data.get(metricKey);
        if (values == null || values.isEmpty()) {
            throw new NoMatchingMetricKeyFoundException("No data for metric key '" + metricKey + "' on resource " + resourceKey);
        }
        MetricData latest = values.get(0);
        for (MetricData each : values) {
            if (each.getTimestamp() >= latest.getTimestamp()) {
                latest = each;
            }
        }
        if (latest.getValue() == null) {
            return latest.getStringValue();
        }
        double value = latest.getValue();
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    // ---- events ----

    public void addAllEvents(Collection<ExternalEvent> newEvents) {
        events.addAll(newEvents);
    }

    public List<ExternalEvent> getEvents() { return new ArrayList<>(events); }

    // ---- status ----

    public void setStatus(CommonConstants.ResourceStatusEnum status, String statusMessage) {
        this.status = status;
        this.statusMessage = statusMessage;
    }

    /** The status set this cycle, or null. */
    public CommonConstants.ResourceStatusEnum getStatus() { return status; }
    public String getStatusMessage() { return statusMessage; }

    /** Marks the resource as no longer existing, for the host to report. */
    public void setNotExisting() { notExisting = true; }
    public boolean isNotExisting() { return notExisting; }

    /** Drops the collected metrics, properties and events; links, status and flags stay. */
    public void clearAll() {
        data.clear();
        events.clear();
    }

    /**
     * For the host after it has pushed a cycle: drops the collected metrics, properties and events
     * and resets status and the not-existing flag. The resource keeps its links.
     */
    public void resetCycleState() {
        clearAll();
        status = null;
        statusMessage = null;
        notExisting = false;
    }

    // ---- links ----

    public Collection<Resource> getParents() { return new ArrayList<>(parents.values()); }
    public Collection<Resource> getChildren() { return new ArrayList<>(children.values()); }

    /** Makes {@code parent} a parent of this resource and this resource a child of {@code parent}. */
    public void addParent(Resource parent) {
        parents.put(parent.resourceKey, parent);
        parent.children.put(resourceKey, this);
    }

    /** Makes {@code child} a child of this resource and this resource a parent of {@code child}. */
    public void addChild(Resource child) {
        children.put(child.resourceKey, child);
        child.parents.put(resourceKey, this);
    }

    public void addAllParents(Collection<Resource> newParents) {
        for (Resource parent : newParents) {
            addParent(parent);
        }
    }

    public void addAllChildren(Collection<Resource> newChildren) {
        for (Resource child : newChildren) {
            addChild(child);
        }
    }

    /** Removes the link to this parent on this resource only. */
    public void removeParent(Resource parent) {
        parents.remove(parent.resourceKey);
    }

    /** Removes the link to this child on this resource only. */
    public void removeChild(Resource child) {
        children.remove(child.resourceKey);
    }

    /** Drops this resource's own links; its relatives keep theirs. */
    public void removeRelationships() {
        parents.clear();
        children.clear();
    }

    /**
     * Merges another resource with an equal key into this one: its data and events are added, a set
     * status or not-existing flag is taken over. Links are the collection's concern.
     */
    void mergeFrom(Resource other) {
        for (List<MetricData> values : other.data.values()) {
            addAllData(values);
        }
        events.addAll(other.events);
        if (other.status != null) {
            setStatus(other.status, other.statusMessage);
        }
        notExisting |= other.notExisting;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Resource && resourceKey.equals(((Resource) o).resourceKey));
    }

    @Override
    public int hashCode() { return resourceKey.hashCode(); }

    @Override
    public String toString() { return resourceKey.toString(); }
}
