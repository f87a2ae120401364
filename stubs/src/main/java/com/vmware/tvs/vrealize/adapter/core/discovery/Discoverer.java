// Stand-in for the vROps adapter SDK's discoverer: lists the resources an adapter instance can monitor.
package com.vmware.tvs.vrealize.adapter.core.discovery;

import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;

public interface Discoverer {
    ResourceCollection getResources(DiscoveryParam discoveryParam);
}
