// Stand-in for the vROps adapter SDK's adapter configuration handed to tests and certificate checks.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.ResourceConfig;

public class AdapterConfig {
    private final ResourceConfig adapterInstResource;

    public AdapterConfig(ResourceConfig adapterInstResource) {
        this.adapterInstResource = adapterInstResource;
    }

    public ResourceConfig getAdapterInstResource() { return adapterInstResource; }
}
