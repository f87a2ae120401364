// Stand-in for the vROps adapter SDK's relationship: a parent key and a child key.
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.ResourceKey;

import java.util.Objects;

public class Relationship {
    private final ResourceKey parent;
    private final ResourceKey child;

    Relationship(ResourceKey parent, ResourceKey child) {
        this.parent = parent;
        this.child = child;
    }

    public ResourceKey getParent() { return parent; }
    public ResourceKey getChild() { return child; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Relationship)) return false;
        Relationship other = (Relationship) o;
        return parent.equals(other.parent) && child.equals(other.child);
    }

    @Override
    public int hashCode() { return Objects.hash(parent, child); }

    @Override
    public String toString() { return parent + " -> " + child; }
}
