// Stand-in for ExUno (the maker's data-collection library): what a collection returns.
package com.garterel.exuno.result;

import java.util.List;

/**
 * Resources, relationships and errors of one collection.
 */
public interface ICollectionResult {

    List<IResource> getResources();

    List<IRelationship> getRelationships();

    List<ICollectionSessionError> getErrors();

    /** True when any error is fatal. */
    boolean hasFatalError();

    List<IResource> getResourcesOfType(String type);

    /** The resources of the given type that a parent-child relationship makes children of the given resource. */
    List<IResource> getChildrenOf(String uniqueId, String type);
}
