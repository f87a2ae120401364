// Stand-in for the vROps adapter SDK's test-connection parameter.
package com.integrien.alive.common.adapter3;

public class TestParam {
    private final AdapterConfig adapterConfig;

    public TestParam(AdapterConfig adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    public AdapterConfig getAdapterConfig() { return adapterConfig; }
}
