/*
 * Copies each resource identifier key and value of an adapter instance config into a new
 * ConnectionInfo, one add call per identifier.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.request.ConnectionInfo
import com.integrien.alive.common.adapter3.config.ResourceConfig

fun connectionInfoFromAdapterInstance(adapterInstance: ResourceConfig): ConnectionInfo {
    val connectionInfo = ConnectionInfo()

    adapterInstance.resourceIdentifiers.forEach { connectionInfo.add(it.key, it.value) }

    return connectionInfo
}
