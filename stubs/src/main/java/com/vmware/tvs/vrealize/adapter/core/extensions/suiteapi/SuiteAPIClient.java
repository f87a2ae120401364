// Stand-in for the vROps adapter SDK's handle on the Suite API (vROps's REST API) of the host.
package com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi;

/** Gives the adapter its connection to the host's Suite API, here an in-memory inventory. */
public class SuiteAPIClient {
    private final SuiteAPIInventoryClient client;

    public SuiteAPIClient(SuiteAPIInventoryClient client) {
        this.client = client;
    }

    /** The Suite API client; null when the host has none. */
    public SuiteAPIInventoryClient getClient() { return client; }
}
