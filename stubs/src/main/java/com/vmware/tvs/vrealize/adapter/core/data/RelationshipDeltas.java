// Stand-in for the vROps adapter SDK's relationship deltas: relationships new since a snapshot.
package com.vmware.tvs.vrealize.adapter.core.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RelationshipDeltas {
    private final List<Relationship> newRelationships;

    /** No new relationships. */
    public RelationshipDeltas() {
        this(new ArrayList<>());
    }

    RelationshipDeltas(Collection<Relationship> newRelationships) {
        this.newRelationships = new ArrayList<>(newRelationships);
    }

    public Collection<Relationship> getNewRelationships() { return new ArrayList<>(newRelationships); }

    @Override
    public String toString() { return "RelationshipDeltas" + newRelationships; }
}
