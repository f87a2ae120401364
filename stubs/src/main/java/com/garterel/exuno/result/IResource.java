// Stand-in for ExUno (the maker's data-collection library): a collected resource.
package com.garterel.exuno.result;

import java.util.List;

/**
 * A collected resource with its metrics and events.
 */
public interface IResource {

    String getType();

    String getTypeLabel();

    String getName();

    /**
     * Stable id of the resource: a function of its type and key metrics only
     * (of its type and name when it has no key metric).
     */
    String getUniqueId();

    List<IMetric> getMetrics();

    /** The metrics that are keys, in order. */
    List<IMetric> getKeys();

    /** The metrics that are not keys, in order. */
    List<IMetric> getNonKeys();

    List<IResourceEvent> getEvents();
}
