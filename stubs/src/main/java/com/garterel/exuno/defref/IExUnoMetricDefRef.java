// Stand-in for ExUno (the maker's data-collection library): reference to a metric definition.
package com.garterel.exuno.defref;

/**
 * Names a metric type of a resource; its type equals the metric definition's type.
 */
public interface IExUnoMetricDefRef {

    String getType();

    IExUnoResourceDefRef getResource();
}
