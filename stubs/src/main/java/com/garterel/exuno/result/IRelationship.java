// Stand-in for ExUno (the maker's data-collection library): a relationship between two collected resources.
package com.garterel.exuno.result;

/**
 * A relationship between two resources, named by their unique ids.
 */
public interface IRelationship {

    String getResourceOneId();

    String getResourceTwoId();

    /** The role of resource one: PARENT means resource one is the parent of resource two. */
    Role getResourceOneRole();

    Type getType();

    enum Role {
        PARENT,
        CHILD
    }

    enum Type {
        PARENT_CHILD
    }
}
