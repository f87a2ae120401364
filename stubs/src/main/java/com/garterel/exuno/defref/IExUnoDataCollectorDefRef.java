// Stand-in for ExUno (the maker's data-collection library): reference to a data collector's definition.
package com.garterel.exuno.defref;

import java.util.Collection;

/**
 * Names a data collector and the resources and errors it defines. References are used as map keys,
 * so implement them as enum constants or objects, or give them equals/hashCode on their type.
 */
public interface IExUnoDataCollectorDefRef {

    String getType();

    Collection<IExUnoResourceDefRef> getResources();

    Collection<IExUnoErrorDefRef> getErrors();
}
