// Stand-in for the vROps adapter SDK's certificate-check parameter.
package com.integrien.alive.common.adapter3;

public class CheckCertificateParam {
    private final AdapterConfig adapterConfig;

    public CheckCertificateParam(AdapterConfig adapterConfig) {
        this.adapterConfig = adapterConfig;
    }

    public AdapterConfig getAdapterConfig() { return adapterConfig; }
}
