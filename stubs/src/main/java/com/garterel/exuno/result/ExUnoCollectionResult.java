// Stand-in for ExUno (the maker's data-collection library): the result a collector fills.
package com.garterel.exuno.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Resources, relationships and errors of one collection. Getters return read-only snapshots.
 */
public class ExUnoCollectionResult implements ICollectionResult {

    private final List<IResource> resources = new ArrayList<>();
    private final List<IRelationship> relationships = new ArrayList<>();
    private final List<ICollectionSessionError> errors = new ArrayList<>();

    public ExUnoCollectionResult() {
    }

    public void addResources(Collection<? extends IResource> resources) {
        this.resources.addAll(resources);
    }

    public void addRelationships(Collection<? extends IRelationship> relationships) {
        this.relationships.addAll(relationships);
    }

    public void addErrors(Collection<? extends ICollectionSessionError> errors) {
        this.errors.addAll(errors);
    }

    /** Removes every resource of the given type. */
    public void removeResources(String type) {
        resources.removeIf(resource -> resource.getType().equals(type));
    }

    @Override
    public List<IResource> getResources() {
        return Collections.unmodifiableList(new ArrayList<>(resources));
    }

    @Override
    public List<IRelationship> getRelationships() {
        return Collections.unmodifiableList(new ArrayList<>(relationships));
    }

    @Override
    public List<ICollectionSessionError> getErrors() {
        return Collections.unmodifiableList(new ArrayList<>(errors));
    }

    @Override
    public boolean hasFatalError() {
        return errors.stream().anyMatch(ICollectionSessionError::isFatal);
    }

    @Override
    public List<IResource> getResourcesOfType(String type) {
        return resources.stream()
                .filter(resource -> resource.getType().equals(type))
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public List<IResource> getChildrenOf(String uniqueId, String type) {
        Set<String> childIds = relationships.stream()
                .filter(relationship -> relationship.getType() == IRelationship.Type.PARENT_CHILD)
                .map(relationship -> childIdOf(relationship, uniqueId))
                .filter(id -> id != null)
                .collect(Collectors.toSet());
        return resources.stream()
                .filter(resource -> resource.getType().equals(type) && childIds.contains(resource.getUniqueId()))
                .collect(Collectors.toUnmodifiableList());
    }

    /** The id of the child when the given resource is the parent in this relationship, else null. */
    private static String childIdOf(IRelationship relationship, String parentId) {
        if (parentId.equals(relationship.getResourceOneId()) && relationship.getResourceOneRole() == IRelationship.Role.PARENT) {
            return relationship.getResourceTwoId();
        }
        if (parentId.equals(relationship.getResourceTwoId()) && relationship.getResourceOneRole() == IRelationship.Role.CHILD) {
            return relationship.getResourceOneId();
        }
        return null;
    }

    @Override
    public String toString() {
        return "ExUnoCollectionResult(resources=" + resources.size() + ", relationships=" + relationships.size()
                + ", errors=" + errors + ")";
    }
}
