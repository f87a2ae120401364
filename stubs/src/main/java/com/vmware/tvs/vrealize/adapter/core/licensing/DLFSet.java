// Stand-in for the vROps adapter SDK's licence feature sets (DLF sets) a solution can be licensed under.
package com.vmware.tvs.vrealize.adapter.core.licensing;

public enum DLFSet {
    SINGLE_MANAGEMENT_PACK_v2,
    ENTERPRISE_v2,
    ADVANCED_v2,
    MODULE_NETWORKS_v2,
    MODULE_VIRTUALIZATION_CONTAINERS_v2,
    MODULE_CONNECTORS_v2,
    MANAGER_OF_MANAGERS_v2,
    MODULE_DATABASES_v2,
    MODULE_APPLICATIONS_v2
}
