// Stand-in for ExUno (the maker's data-collection library): reference to an event definition.
package com.garterel.exuno.defref;

/**
 * Names an event type; its type equals the event definition's type.
 */
public interface IExUnoEventDefRef {

    String getType();
}
