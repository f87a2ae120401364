// Stand-in for ExUno (the maker's data-collection library): a relationship description a collector builds.
package com.garterel.exuno.definition;

import com.garterel.exuno.result.IRelationship;

/**
 * A parent-child relationship definition: resource one is the parent type, resource two the child type.
 */
public class ExUnoRelationshipDefinition implements IRelationshipDefinition {

    private final String parentType;
    private final String childType;

    public ExUnoRelationshipDefinition(String parentType, String childType) {
        this.parentType = parentType;
        this.childType = childType;
    }

    @Override
    public IRelationship.Type getType() {
        return IRelationship.Type.PARENT_CHILD;
    }

    @Override
    public String getResourceOneType() {
        return parentType;
    }

    @Override
    public String getResourceTwoType() {
        return childType;
    }
}
