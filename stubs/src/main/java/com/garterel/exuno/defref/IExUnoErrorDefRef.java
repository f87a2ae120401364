// Stand-in for ExUno (the maker's data-collection library): reference to an error definition.
package com.garterel.exuno.defref;

/**
 * Names an error type; its type equals the error definition's type.
 */
public interface IExUnoErrorDefRef {

    String getType();
}
