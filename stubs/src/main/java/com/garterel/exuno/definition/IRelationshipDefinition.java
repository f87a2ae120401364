// Stand-in for ExUno (the maker's data-collection library): the description of a relationship between resource types.
package com.garterel.exuno.definition;

import com.garterel.exuno.result.IRelationship;

/**
 * Describes a relationship between two resource types. In PARENT_CHILD, resource one is the parent.
 */
public interface IRelationshipDefinition {

    IRelationship.Type getType();

    String getResourceOneType();

    String getResourceTwoType();
}
