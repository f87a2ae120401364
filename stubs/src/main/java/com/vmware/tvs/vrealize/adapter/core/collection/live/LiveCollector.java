// Stand-in for the vROps adapter SDK's live collector: the per-cycle calls the host makes on an adapter instance.
package com.vmware.tvs.vrealize.adapter.core.collection.live;

import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;

/**
 * Called by the host once per collection cycle, in this order: current metrics, events,
 * relationships. Each call receives the instance's monitored resources and returns them.
 */
public interface LiveCollector {
    ResourceCollection getCurrentMetrics(ResourceConfig adapterInstanceResource, ResourceCollection monitoredResources) throws CollectionException;

    ResourceCollection getEvents(ResourceConfig adapterInstanceResource, ResourceCollection monitoredResources) throws CollectionException;

    ResourceCollection getRelationships(ResourceConfig adapterInstanceResource, ResourceCollection monitoredResources) throws CollectionException;

    /** True: the host takes the relationships every cycle; false: only when they changed. */
    boolean shouldForceUpdateRelationships();
}
