// Stand-in for ExUno (the maker's data-collection library): the description of an event a collector raises.
package com.garterel.exuno.definition;

import com.garterel.exuno.result.IResourceEvent;

/**
 * Describes an event type of a resource type.
 */
public interface IEventDefinition {

    String getType();

    String getTypeLabel();

    /** May be null. */
    IResourceEvent.Severity getSeverity();

    /** May be null. */
    String getRecommendation();
}
