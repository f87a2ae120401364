/*
 * Holds a traversal name, its parent traversal name and adapter kind, and its extension paths.
 */
package com.garterel.vrops.compiler.execution.configuration.traversal

class TraversalSpecExtensionConfiguration(
    val traversalName: String,
    val parentTraversalName: String,
    val parentAdapterKind: String,
    val paths: List<ExtensionPathConfiguration>
)
