// Stand-in for the vROps adapter SDK's relationship collection: snapshots of a collection's links.
package com.vmware.tvs.vrealize.adapter.core.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RelationshipCollection {
    private Set<Relationship> snapshot = new LinkedHashSet<>();

    public RelationshipCollection() {
    }

    /**
     * Takes every (parent key, child key) pair from the parents and children of the collection's
     * resources, keeps it as the new snapshot and returns the pairs the previous snapshot lacked (all
     * of them on the first call).
     */
    public RelationshipDeltas setRelationships(ResourceCollection resources) {
        Set<Relationship> current = new LinkedHashSet<>();
        for (Resource resource : resources) {
            for (Resource parent : resource.getParents()) {
                current.add(new Relationship(parent.getResourceKey(), resource.getResourceKey()));
            }
            for (Resource child : resource.getChildren()) {
                current.add(new Relationship(resource.getResourceKey(), child.getResourceKey()));
            }
        }
        List<Relationship> added = new ArrayList<>();
        for (Relationship relationship : current) {
            if (!snapshot.contains(relationship)) {
                added.add(relationship);
            }
        }
        snapshot = current;
        return new RelationshipDeltas(added);
    }
}
