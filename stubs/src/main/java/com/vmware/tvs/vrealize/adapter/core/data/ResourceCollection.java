// Stand-in for the vROps adapter SDK's resource collection: resources by key, merged when re-added.
package com.vmware.tvs.vrealize.adapter.core.data;

import com.integrien.alive.common.adapter3.ResourceKey;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one resource per key, in insertion order. Adding a resource whose key is already held merges
 * it into the held one (data, events, status, links to the held versions of its relatives); adding
 * the held object itself adds nothing. Iteration, {@link #getResources()} and
 * {@link #getResourcesOfKind(String)} work on copies, so the collection may change meanwhile.
 */
public class ResourceCollection implements Iterable<Resource> {
    private final Map<ResourceKey, Resource> resources = new LinkedHashMap<>();

    public ResourceCollection() {
    }

    /**
     * Merges the resource into the held one with an equal key, or inserts it. Its relatives come
     * along: a relative whose key is not held is inserted (with its own relatives), one whose key is
     * held is linked in its held version.
     */
    public void add(Resource resource) {
        Deque<Resource> pending = new ArrayDeque<>();
        pending.add(resource);
        while (!pending.isEmpty()) {
            Resource next = pending.poll();
            Resource target = mergeOrInsert(next);
            for (Resource parent : next.getParents()) {
                target.addParent(bringIn(parent, pending));
            }
            for (Resource child : next.getChildren()) {
                target.addChild(bringIn(child, pending));
            }
        }
    }

    public void addAll(Collection<Resource> toAdd) {
        for (Resource resource : new ArrayList<>(toAdd)) {
            add(resource);
        }
    }

    public void addAll(ResourceCollection toAdd) {
        addAll(toAdd.getResources());
    }

    /**
     * Merges each resource like {@link #add(Resource)} and carries its links over to the held
     * versions, but does not insert relatives that are not held.
     */
    public void addAllWithoutRelatives(Collection<Resource> toAdd) {
        List<Resource> added = new ArrayList<>(toAdd);
        for (Resource resource : added) {
            mergeOrInsert(resource);
        }
        for (Resource resource : added) {
            Resource target = resources.get(resource.getResourceKey());
            for (Resource parent : resource.getParents()) {
                Resource heldParent = resources.get(parent.getResourceKey());
                target.addParent(heldParent == null ? parent : heldParent);
            }
            for (Resource child : resource.getChildren()) {
                Resource heldChild = resources.get(child.getResourceKey());
                target.addChild(heldChild == null ? child : heldChild);
            }
        }
    }

    /**
     * Puts the resource in place of the held one with an equal key (which loses its links, on both
     * sides), or inserts it; its relatives come along as with {@link #add(Resource)}.
     */
    public void addReplace(Resource resource) {
        Resource held = resources.get(resource.getResourceKey());
        if (held != null && held != resource) {
            removeResourceAndRelationships(held);
        }
        add(resource);
    }

    /** The held resource with this key, or null. */
    public Resource get(ResourceKey resourceKey) {
        return resources.get(resourceKey);
    }

    public boolean contains(ResourceKey resourceKey) {
        return resources.containsKey(resourceKey);
    }

    /** A copy of the held resources. */
    public Collection<Resource> getResources() {
        return new ArrayList<>(resources.values());
    }

    /** A new list of the held resources of this kind; empty if none. */
    public List<Resource> getResourcesOfKind(String resourceKind) {
        List<Resource> ofKind = new ArrayList<>();
        for (Resource resource : resources.values()) {
            if (resourceKind.equals(resource.getResourceKind())) {
                ofKind.add(resource);
            }
        }
        return ofKind;
    }

    /** Removes the resource with this resource's key from the collection; links stay as they are. */
    public void removeResource(Resource resource) {
        resources.remove(resource.getResourceKey());
    }

    /** Removes the resource with this resource's key and unlinks it from all its relatives, both ways. */
    public void removeResourceAndRelationships(Resource resource) {
        Resource held = resources.remove(resource.getResourceKey());
        unlink(resource);
        if (held != null && held != resource) {
            unlink(held);
        }
    }

    /** Iterates over a copy of the held resources. */
    @Override
    public Iterator<Resource> iterator() {
        return getResources().iterator();
    }

    @Override
    public String toString() {
        return "ResourceCollection" + resources.values();
    }

    private static void unlink(Resource resource) {
        for (Resource parent : resource.getParents()) {
            parent.removeChild(resource);
        }
        for (Resource child : resource.getChildren()) {
            child.removeParent(resource);
        }
        resource.removeRelationships();
    }

    /** Merges into the held resource with an equal key, or inserts; returns the held version. */
    private Resource mergeOrInsert(Resource resource) {
        Resource held = resources.get(resource.getResourceKey());
        if (held == null) {
            resources.put(resource.getResourceKey(), resource);
            return resource;
        }
        if (held != resource) {
            held.mergeFrom(resource);
        }
        return held;
    }

    /**
     * The held version of a relative; a relative that is not held is inserted and queued, so that its
     * own relatives come along too.
     */
    private Resource bringIn(Resource relative, Deque<Resource> pending) {
        Resource held = resources.get(relative.getResourceKey());
        if (held != null) {
            return held;
        }
        resources.put(relative.getResourceKey(), relative);
        pending.add(relative);
        return relative;
    }
}
