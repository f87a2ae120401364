// Stand-in for the vROps Suite API (the host's REST API): answers from an in-memory inventory of the
// resources the adapter reported and those of other adapter kinds that the host part registered.
package com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceDtoKey;
import com.vmware.tvs.vrealize.adapter.core.data.NoMatchingMetricKeyFoundException;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's inventory: resources by key (same identity as {@link ResourceKey}), each with the
 * latest value of its metrics and properties, and parent/child links between them. Resources and
 * links are only ever added or updated.
 */
public class SuiteAPIInventoryClient {
    private final Map<ResourceKey, ResourceDto> resources = new LinkedHashMap<>();
    private final Map<String, Set<String>> childrenById = new LinkedHashMap<>();
    private final Map<String, Set<String>> parentsById = new LinkedHashMap<>();
    private final Map<String, ResourceDto> byId = new LinkedHashMap<>();

    /**
     * Registers a resource, or updates the one with an equal key: its values are merged in, later
     * values winning. Used by the host part for resources of other adapter kinds.
     *
     * @param values latest metric and property values by metric key, e.g. {@code "Config|host" -> "web01"}
     * @return the resource as the inventory now holds it
     */
    public synchronized ResourceDto addResource(String name, String adapterKind, String resourceKind,
                                                List<ResourceIdentifierConfig> identifiers, Map<String, String> values) {
        ResourceKey key = new ResourceKey(name, resourceKind, adapterKind, identifiers);
        ResourceDto held = resources.get(key);
        Map<String, String> merged = new LinkedHashMap<>();
        String id;
        if (held == null) {
            id = "resource-" + (resources.size() + 1);
        } else {
            id = held.getIdentifier();
            merged.putAll(held.getValues());
        }
        merged.putAll(values);
        ResourceDto dto = new ResourceDto(id, new ResourceDtoKey(name, adapterKind, resourceKind, identifiers), merged);
        resources.put(key, dto);
        byId.put(id, dto);
        return dto;
    }

    /** Links two held resources as parent and child. */
    public synchronized void addRelationship(ResourceDto parent, ResourceDto child) {
        childrenById.computeIfAbsent(parent.getIdentifier(), k -> new LinkedHashSet<>()).add(child.getIdentifier());
        parentsById.computeIfAbsent(child.getIdentifier(), k -> new LinkedHashSet<>()).add(parent.getIdentifier());
    }

    /** The held resource with an equal key, or null. */
    public synchronized ResourceDto getResource(ResourceKey key) {
        return resources.get(key);
    }

    /** The held resources of this adapter kind and of any of these resource kinds, compared ignoring case. */
    public synchronized List<ResourceDto> getResources(String adapterKind, Collection<String> resourceKinds) {
        List<ResourceDto> found = new ArrayList<>();
        for (ResourceDto dto : resources.values()) {
            ResourceDtoKey key = dto.getResourceKey();
            if (!key.getAdapterKindKey().equalsIgnoreCase(adapterKind)) continue;
            for (String kind : resourceKinds) {
                if (key.getResourceKindKey().equalsIgnoreCase(kind)) {
                    found.add(dto);
                    break;
                }
            }
        }
        return found;
    }

    public synchronized List<ResourceDto> getParents(ResourceDto resource) {
        return lookUp(parentsById.get(resource.getIdentifier()));
    }

    public synchronized List<ResourceDto> getChildren(ResourceDto resource) {
        return lookUp(childrenById.get(resource.getIdentifier()));
    }

    /**
     * Takes in what an adapter reported in a collection cycle: every resource (with the latest value
     * of each metric and property it holds) and its links to its parents and children.
     */
    public synchronized void report(ResourceCollection reported) {
        for (Resource resource : reported) {
            ResourceDto dto = put(resource);
            for (Resource parent : resource.getParents()) {
                addRelationship(put(parent), dto);
            }
            for (Resource child : resource.getChildren()) {
                addRelationship(dto, put(child));
            }
        }
    }

    private ResourceDto put(Resource resource) {
        ResourceKey key = resource.getResourceKey();
        Map<String, String> values = new LinkedHashMap<>();
        for (MetricData data : resource.getAllData()) {
            MetricKey metricKey = data.getKey();
            try {
                values.put(metricKey.toString(), resource.getLatestStringDataValue(metricKey));
            } catch (NoMatchingMetricKeyFoundException e) {
                // not reached: the key comes from the resource's own data
            }
        }
        return addResource(key.getResourceName(), key.getAdapterKind(), key.getResourceKind(), key.getIdentifiers(), values);
    }

    private List<ResourceDto> lookUp(Set<String> ids) {
        List<ResourceDto> found = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                found.add(byId.get(id));
            }
        }
        return found;
    }
}
