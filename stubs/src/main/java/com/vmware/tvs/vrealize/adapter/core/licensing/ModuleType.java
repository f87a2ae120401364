// Stand-in for the vROps adapter SDK's licence modules a solution can belong to.
package com.vmware.tvs.vrealize.adapter.core.licensing;

public enum ModuleType {
    NETWORK,
    VIRTUALIZATION_AND_CONTAINER,
    CONNECTOR,
    DATABASE,
    APPLICATION
}
