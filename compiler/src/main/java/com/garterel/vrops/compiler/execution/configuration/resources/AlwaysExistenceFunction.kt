package com.garterel.vrops.compiler.execution.configuration.resources

import com.integrien.alive.common.adapter3.Logger
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.extensions.suiteapi.DtoClient

/**
 * Existence function that always considers a [Resource] to exist.
 *
 * @param[logger] [Logger] (unused)
 * @param[dtoClient] [DtoClient] representing vROPs's SuiteApi (unused)
 * @param[resource] [Resource] whose existence is checked (unused)
 */
internal object AlwaysExistenceFunction : (Logger, DtoClient, Resource) -> Boolean {
    /**
     * Returns true without reading any argument, so the existence check never calls the SuiteApi
     * client and no resource is ever reported as missing.
     */
    override operator fun invoke(logger: Logger, dtoClient: DtoClient, resource: Resource) = true
}
