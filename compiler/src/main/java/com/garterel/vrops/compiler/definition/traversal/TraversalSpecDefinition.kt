package com.garterel.vrops.compiler.definition.traversal

import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.relationships.InterDataProviderRelationshipConfigurations
import com.garterel.vrops.compiler.execution.configuration.resources.CustomResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.TagResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.PathEntryConfiguration
import com.garterel.vrops.compiler.execution.configuration.traversal.TraversalSpecConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.Traversal.UsedFor
import java.util.Objects

/**
 * A sealed class, so the when in getRootKind covers every subtype and needs no else branch.
 */
sealed class TraversalSpecDefinition {
    abstract val traversalName: String
    abstract val iconName: String
    abstract val usedFor: UsedFor
    abstract val description: String

    abstract val paths: Array<out Path>

    internal fun build(localAdapterKind: String,
                       dataProviderConfigurations: Map<String, DataProviderConfiguration>,
                       tagResourceConfigurations: Set<TagResourceConfiguration>,
                       customResourceConfigurations: Set<CustomResourceConfiguration>,
                       interDataProviderRelationshipConfigurations: InterDataProviderRelationshipConfigurations): TraversalSpecConfiguration {

        // The root kind is resolved once and given to every path, so all paths start from the same
        // root.
        val rootKind = getRootKind(dataProviderConfigurations, tagResourceConfigurations, customResourceConfigurations)

        return TraversalSpecConfiguration(
            traversalName,
            rootKind,
            iconName,
            usedFor,
            description,
            paths.map { it.build(localAdapterKind, rootKind, dataProviderConfigurations, tagResourceConfigurations, customResourceConfigurations, interDataProviderRelationshipConfigurations) }
        ).apply {
            // Paths may list the same pair of resources in opposite order. Detect this by iterating through all paths and paying attention for how ConsecutivePathEntries tuples are
            // ordered, and throw an error if they ever occur in dissimilar orders.
            ensureConsecutiveEntriesAreInConsistentOrder(this)
        }
    }

    /**
     * If this is parameterized to a [TraversalFromLocalResource], use the [resourceReferenceRootKind] ([com.garterel.exuno.defref.IExUnoResourceDefRef]).
     * If this is parameterized to a [TraversalFromTagResource], use the [tagResourceRootKind] ([String]).
     * If this is parameterized to a [TraversalFromCustomResource], use the [customResourceRootKind] ([String]).
     */
    private fun getRootKind(dataProviderConfigurations: Map<String, DataProviderConfiguration>,
                            tagResourceConfigurations: Set<TagResourceConfiguration>,
                            customResourceConfigurations: Set<CustomResourceConfiguration>): String {
        // A tag or custom root must match the resourceKind of a configured resource. When there is
        // no match, this throws IllegalStateException and the build stops.
        return when (this) {
            is TraversalFromLocalResource -> TraversalSpecConfiguration.resourceKeyFromDefinitionReference(this.resourceReferenceRootKind, dataProviderConfigurations)
            is TraversalFromTagResource -> tagResourceConfigurations.firstOrNull { it.resourceKind == this.tagResourceRootKind }?.resourceKind ?: throw IllegalStateException("Unable to find a TagResourceConfiguration with the alleged tag resource kind, [$tagResourceRootKind].")
            is TraversalFromCustomResource -> customResourceConfigurations.firstOrNull { it.resourceKind == this.customResourceRootKind }?.resourceKind ?: throw IllegalStateException("Unable to find a CustomResourceConfiguration with the alleged tag resource kind, [$customResourceRootKind].")
        }
    }

    /**
     * Rejects a traversal where two paths step between the same two adapter/resource kinds in
     * opposite orders, e.g. A→B in one path and B→A in another. Throws IllegalArgumentException on
     * the first clash found.
     */
    private fun ensureConsecutiveEntriesAreInConsistentOrder(traversalSpecConfiguration: TraversalSpecConfiguration) {
        data class ConsecutivePathEntries(val first: PathEntryConfiguration, val second: PathEntryConfiguration) {
            override fun toString(): String {
                return "[${first.adapterKind}, ${first.resourceKind}, ${first.direction.name}], [${second.adapterKind}, ${second.resourceKind}, ${second.direction.name}]"
            }

            private fun stringifyAdapterAndResourceKind(pathEntryConfiguration: PathEntryConfiguration): String {
                return pathEntryConfiguration.adapterKind + pathEntryConfiguration.resourceKind
            }

            // Order-independent: both orderings of the same pair hash alike.
            override fun hashCode(): Int {
                // Sorting the two concatenated adapterKind+resourceKind strings makes (A,B) and
                // (B,A) hash alike, so the map lookup finds a pair in either order.
                val prehashArr = listOf(stringifyAdapterAndResourceKind(first), stringifyAdapterAndResourceKind(second)).sorted()
                return Objects.hash(prehashArr)
            }

            /**
             * Unlike hashCode, equality is order-sensitive and compares whole entries, including
             * direction, so A→B and B→A are not equal even though they hash alike.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is ConsecutivePathEntries) return false

                if (first != other.first) return false
                if (second != other.second) return false

                return true
            }
        }

        // Keyed by the order-independent hash, not by the pair, so a reversed pair lands on the
        // earlier entry. Distinct pairs whose hashes collide also meet here and get compared as if
        // they were one pair.
        val pairsEncountered = mutableMapOf<Int, ConsecutivePathEntries>()

        traversalSpecConfiguration.pathConfigurations.forEach { path ->
            var previous: PathEntryConfiguration? = null
            // A path of zero or one entries forms no pair and is never checked. Pairs are compared
            // across all paths, including repeats within one path.
            path.resourceArray.forEach { current ->
                // Skip first entry.
                if (previous != null) {
                    // Build a tuple of the previous and the current entry.
                    val consecutivePathEntries = ConsecutivePathEntries(previous!!, current)
                    // If this hashCode is not in our list, add it.
                    if (pairsEncountered[consecutivePathEntries.hashCode()] == null) {
                        // Only the first order seen for a hash is stored. Later pairs are always
                        // checked against it and never replace it.
                        pairsEncountered[consecutivePathEntries.hashCode()] = consecutivePathEntries
                    }
                    else {
                        // If this hashCode is in our list, verify the first entries match, i.e. the pair appears in the same order.
                        pairsEncountered[consecutivePathEntries.hashCode()]!!.also { existingConsecutiveEntry ->
                            if (!existingConsecutiveEntry.first.adapterKind.equals(consecutivePathEntries.first.adapterKind, ignoreCase = true) || !existingConsecutiveEntry.first.resourceKind.equals(consecutivePathEntries.first.resourceKind, ignoreCase = true)) {
                                // The first-entry kinds are compared ignoring case, so differing
                                // case alone does not count as a reversed order.
                                throw IllegalArgumentException("The following resources are represented in opposite order in separate pathConfigurations: $existingConsecutiveEntry")
                            }
                        }
                    }
                }

                previous = current
            }
        }
    }
}
