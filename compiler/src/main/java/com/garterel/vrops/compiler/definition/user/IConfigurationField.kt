/*
 * Declares the contract for a user-configurable field: display text, deprecation and password
 * flags, enum choices with a default, a key and value type, and a hook that receives credential
 * properties, connection info, a collection count and the adapter instance's resource config.
 */
package com.garterel.vrops.compiler.definition.user

import com.garterel.exuno.request.ConnectionInfo
import com.integrien.alive.common.adapter3.IdentifierCredentialProperties
import com.integrien.alive.common.adapter3.config.ResourceConfig

interface IConfigurationField {
    var label: String
    var description: String?
    val deprecated: Boolean
    var enumOptions: Set<String>
    var enumDefault: String
    val isPassword: Boolean
    var vropsKey: String
    var vropsConfigurationFieldType: VRealizeConfigurationFieldType

    /**
     * Updates the connection info from this field
     */
    fun updateConnectionInfo(identifierCredentialProperties: IdentifierCredentialProperties, connectionInfo: ConnectionInfo, collectionCount: Int, adapterInstanceResourceConfig: ResourceConfig)
}
