// Stand-in for ExUno (the maker's data-collection library): reference to a resource definition.
package com.garterel.exuno.defref;

/**
 * Names a resource type of a data collector; its type equals the resource definition's type.
 * Used as a map key: enum constants, objects, or equals/hashCode on (collector type, type).
 */
public interface IExUnoResourceDefRef {

    String getType();

    IExUnoDataCollectorDefRef getDataCollector();
}
