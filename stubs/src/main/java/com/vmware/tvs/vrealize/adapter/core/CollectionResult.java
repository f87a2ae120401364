// Stand-in for what the vROps host receives from one collection cycle of an adapter instance.
package com.vmware.tvs.vrealize.adapter.core;

import com.vmware.tvs.vrealize.adapter.core.data.Relationship;
import com.vmware.tvs.vrealize.adapter.core.data.Resource;

import java.util.List;

/**
 * A copy of what one cycle sent: every monitored resource with the metrics, properties, events
 * (within the per-collection maximum), status and not-existing flag it carried, without links; and
 * the parent/child relationships (within the per-collection maximum), which are sent when the
 * collector forces them or when they changed since the last time they were sent, else none.
 */
public class CollectionResult {
    private final List<Resource> resources;
    private final List<Relationship> relationships;

    CollectionResult(List<Resource> resources, List<Relationship> relationships) {
        this.resources = List.copyOf(resources);
        this.relationships = List.copyOf(relationships);
    }

    public List<Resource> getResources() { return resources; }

    public List<Relationship> getRelationships() { return relationships; }

    @Override
    public String toString() {
        return "CollectionResult[" + resources.size() + " resources, " + relationships.size() + " relationships]";
    }
}
