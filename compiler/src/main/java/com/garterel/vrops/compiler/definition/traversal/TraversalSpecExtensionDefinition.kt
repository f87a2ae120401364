/*
 * Converts an extension definition into its configuration: the traversal, parent traversal and
 * parent adapter kind names pass through unchanged, while each extension path is built against the
 * local adapter kind and data provider configurations.
 */
package com.garterel.vrops.compiler.definition.traversal

import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.TraversalSpecExtensionConfiguration

/**
 * Passing no paths is allowed and yields an empty path list.
 */
class TraversalSpecExtensionDefinition(private val traversalName: String,
                                       private val parentTraversalName: String,
                                       private val parentAdapterKind: String,
                                       vararg private val paths: ExtensionPath) {
    internal fun build(localAdapterKind: String,
                       dataProviderConfigurations: Map<String, DataProviderConfiguration>): TraversalSpecExtensionConfiguration {
        // Paths keep their declared order in the result.
        return TraversalSpecExtensionConfiguration(
            traversalName,
            parentTraversalName,
            parentAdapterKind,
            paths.map { it.build(localAdapterKind, dataProviderConfigurations) }
        )
    }
}
