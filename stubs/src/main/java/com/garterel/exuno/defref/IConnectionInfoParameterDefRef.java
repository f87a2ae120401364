// Stand-in for ExUno (the maker's data-collection library): reference to a connection parameter.
package com.garterel.exuno.defref;

/**
 * Names a connection parameter; its name equals the parameter definition's name and the ConnectionInfo key.
 */
public interface IConnectionInfoParameterDefRef {

    String getName();
}
