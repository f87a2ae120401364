// Stand-in for ExUno (the maker's data-collection library): a relationship a collector reports.
package com.garterel.exuno.result;

/**
 * A relationship between two resources, named by their unique ids.
 */
public class ExUnoRelationship implements IRelationship {

    private final String resourceOneId;
    private final String resourceTwoId;
    private final Role resourceOneRole;
    private final Type type;

    /** Parent-child relationship: resource one is the parent, resource two the child. */
    public ExUnoRelationship(IResource parent, IResource child) {
        this.resourceOneId = parent.getUniqueId();
        this.resourceTwoId = child.getUniqueId();
        this.resourceOneRole = Role.PARENT;
        this.type = Type.PARENT_CHILD;
    }

    /** Copy of another relationship. */
    public ExUnoRelationship(IRelationship relationship) {
        this.resourceOneId = relationship.getResourceOneId();
        this.resourceTwoId = relationship.getResourceTwoId();
        this.resourceOneRole = relationship.getResourceOneRole();
        this.type = relationship.getType();
    }

    @Override
    public String getResourceOneId() {
        return resourceOneId;
    }

    @Override
    public String getResourceTwoId() {
        return resourceTwoId;
    }

    @Override
    public Role getResourceOneRole() {
        return resourceOneRole;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ExUnoRelationship(" + resourceOneId + " " + resourceOneRole + " of " + resourceTwoId + ")";
    }
}
