/*
 * Describes one vSphere query: an identifier, how often it runs, and a function that takes a
 * client and returns object contents or null.
 */
package com.garterel.vrops.compiler.execution.configuration.collection

import com.vmware.tvs.vrealize.adapter.core.extensions.vsphere.IVSphereClient

data class VSphereClientOperation(val uniqueIdentifier        : VSphereClientOperationID,
                                  val cadence                 : VSphereClientOperation.Cadence,
                                  val function                : (IVSphereClient) -> VSphereClientValueType?,
                                  val overwriteCacheIfEmpty   : Boolean = true) {

    // Operations are identified by their unique identifier alone
    override fun equals(other: Any?): Boolean =
        other != null && other is VSphereClientOperation && uniqueIdentifier == other.uniqueIdentifier

    /**
     * Consistent with equals, so a Set of operations holds at most one per identifier, whatever
     * its cadence or function.
     */
    override fun hashCode(): Int = uniqueIdentifier.hashCode()

    /**
     *  Defines how often an operation will be run.
     */
    sealed class Cadence {
        // value is the period N checked against the collection count.
        class EveryNCollections (val value : Int) : Cadence()
        class ExternalRelationshipsCollection       : Cadence()
    }
}
