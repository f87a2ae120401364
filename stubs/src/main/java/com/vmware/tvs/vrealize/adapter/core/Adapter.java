// Stand-in for the vROps adapter SDK's licensed adapter base class: before a cycle it asks the
// licence server, and the licence server stand-in refuses every request, so it never collects.
package com.vmware.tvs.vrealize.adapter.core;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.vmware.tvs.vrealize.adapter.core.collection.CollectionException;
import com.vmware.tvs.vrealize.adapter.core.licensing.DLFSet;
import com.vmware.tvs.vrealize.adapter.core.licensing.LicenseServer;

import java.util.Collection;
import java.util.Set;

/**
 * A licensed adapter: the adapter contract of {@link UnlicensedAdapter} plus the licensing getters.
 * {@link #onCollect} asks the licence server with them before collecting; here the answer is always
 * a refusal, left in {@link #getLastCollectionException()}, and nothing is collected.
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

    /** Asks the licence server first; it refuses, so the cycle does not run. */
    @Override
    public void onCollect(ResourceConfig adapterInstanceResource, Collection<ResourceConfig> resourceConfigs) {
        String refusal;
        try {
            refusal = LicenseServer.check(getLicenseKey(), getSolutionId(), getAllowedDLFs(), getLicenseComputation());
        } catch (RuntimeException e) {
            refusal = "The licence could not be requested: " + e.getMessage();
        }
        CollectionException exception = new CollectionException("Licence refused, nothing was collected. " + refusal);
        getLogger().error(exception.getMessage());
        refuseCollection(exception);
    }
}
