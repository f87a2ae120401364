// Stand-in for the vROps adapter SDK's licensed adapter base class: before discovery and before a
// cycle it asks the licence server, and the licence server stand-in refuses every request, so it
// never discovers or collects.
package com.vmware.tvs.vrealize.adapter.core;

import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection;
import com.vmware.tvs.vrealize.adapter.core.licensing.DLFSet;
import com.vmware.tvs.vrealize.adapter.core.licensing.LicenseServer;

import java.util.Collection;
import java.util.Set;

/**
 * A licensed adapter: the adapter contract of {@link UnlicensedAdapter} plus the licensing getters.
 * {@link #onDiscover} and {@link #onCollect} ask the licence server with them first; here the answer
 * is always a refusal: discovery fails with it, a cycle leaves it in
 * {@link #getLastCollectionException()}, and nothing is discovered or collected.
 */
public abstract class Adapter extends UnlicensedAdapter {

    protected Adapter(String instanceName, Integer instanceIdInExecutor) {
        super(instanceName, instanceIdInExecutor);
    }

    // ---- licensing, part of the adapter contract ----

    public abstract Set<DLFSet> getAllowedDLFs();

    public abstract LicenseComputation getLicenseComputation();

    public abstract String getLicenseKey();

    public abstract String getSolutionId();

    /** Whether a resource with this key may be renamed; default: {@link #isResourceRenameAllowed()}. */
    public boolean isResourceRenameAllowed(ResourceKey resourceKey) {
        return isResourceRenameAllowed();
    }

    /** Asks the licence server first; it refuses, so discovery does not run and fails with the refusal. */
    @Override
    public ResourceCollection onDiscover(DiscoveryParam discoveryParam) {
        String message = "Licence refused, nothing was discovered. " + licenceRefusal();
        getLogger().error(message);
        throw new IllegalStateException(message);
    }

    /** Asks the licence server first; it refuses, so the cycle does not run. */
    @Override
    public void onCollect(ResourceConfig adapterInstanceResource, Collection<ResourceConfig> resourceConfigs) {
        CollectionException exception = new CollectionException("Licence refused, nothing was collected. " + licenceRefusal());
        getLogger().error(exception.getMessage());
        refuseCollection(exception);
    }

    /** The licence server's answer for this adapter's licensing getters; always a refusal here. */
    private String licenceRefusal() {
        try {
            return LicenseServer.check(getLicenseKey(), getSolutionId(), getAllowedDLFs(), getLicenseComputation());
        } catch (RuntimeException e) {
            return "The licence could not be requested: " + e.getMessage();
        }
    }
}
