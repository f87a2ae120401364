/*
 * Links resources of two kinds within one resource collection by comparing a metric value taken
 * from each side. For every parent-kind and child-kind resource, addRelationship reads the
 * configured metric: the identifier value when the metric class is a key, otherwise the latest
 * string data value. Resources without a value are dropped. Every child is then tested against
 * every parent with the supplied predicate, and each matching parent becomes a parent of that
 * child. The top-level predicates are ready-made comparisons for that argument.
 */
package com.garterel.vrops.compiler.execution.configuration.relationships

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration
import com.integrien.alive.common.adapter3.MetricKey
import com.vmware.tvs.vrealize.adapter.core.data.NoMatchingMetricKeyFoundException
import com.vmware.tvs.vrealize.adapter.core.data.Resource
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection

data class InterDataProviderRelationshipConfiguration(val parentResourceRef: IExUnoResourceDefRef, val parentResourceKey: String, val parentMetricConfiguration: MetricConfiguration,
                                                      val childResourceRef: IExUnoResourceDefRef, val childResourceKey: String, val childMetricConfiguration: MetricConfiguration,
                                                      private val valueCompareOperation: (parentValue: String, childValue: String) -> Boolean
) {

    /**
     * Resources lacking the metric are skipped silently rather than causing a failure, so a kind
     * with no matching values adds nothing.
     */
    fun addRelationship(resourceCollection: ResourceCollection){
        val parentResources = getResourcesWithMetric(resourceCollection, parentResourceKey, parentMetricConfiguration)
        val childResources = getResourcesWithMetric(resourceCollection, childResourceKey, childMetricConfiguration)

        createRelationships(childResources, parentResources, valueCompareOperation)
    }

    class Exception(message: String) : Throwable(message)

    /**
     * Maps each resource of the kind to its metric value; the map is empty when no resource of
     * that kind carries a value.
     */
    private fun getResourcesWithMetric(resourceCollection: ResourceCollection, resourceKey: String, metricConfiguration: MetricConfiguration) : Map<Resource, String> {

        return resourceCollection.getResourcesOfKind(resourceKey).mapNotNull { resource ->
            var value = if(metricConfiguration.metricClass.isKey) {
               resource.getIdentifierValue(metricConfiguration.metricType)
            } else {
                try {
                    // When the metric key is absent on this resource, the result is null, so only
                    // this resource is left out instead of the whole pass aborting.
                    resource.getLatestStringDataValue(MetricKey.parseMetricKey(metricConfiguration.metricKeyString()))
                } catch (e: NoMatchingMetricKeyFoundException) {
                    null
                }
            }
            return@mapNotNull if (value != null) Pair(resource, value) else null
        }.toMap()

    }

    /**
     * Compares every child with every parent, so a child can gain several parents; for example,
     * parents valued "a" and "b" both match child "a,b" under CommaSeparatedChildContainsParent.
     */
    private fun createRelationships(childResources: Map<Resource, String>, parentResources: Map<Resource, String>, valueCompareOperation: (parentValue: String, childValue: String) -> Boolean ){
        childResources.forEach { childRes ->
            parentResources.forEach { parentRes->
                if(valueCompareOperation(parentRes.value, childRes.value)){
                    childRes.key.addParent(parentRes.key)
                }
            }
        }
    }
}

/**
 * Case-insensitive predicates matching a parent value against a child value.
 */
val ChildContainsParent: (parentStringValue: String, childStringValue: String) -> Boolean = {
        parentStringValue: String,
        childStringValue: String
    ->

    childStringValue.contains(parentStringValue, true)
}

/**
 * Here the parent text must contain the child text, ignoring case, so parent "Cluster-01" matches
 * child "cluster".
 */
val ParentContainsChild: (parentStringValue: String, childStringValue: String) -> Boolean = {
        parentStringValue: String,
        childStringValue: String
    ->

    parentStringValue.contains(childStringValue, true)
}

/**
 * Whole-string match ignoring case: "ABC" matches "abc" but not "abc ".
 */
val EqualStringValues: (String, String) -> Boolean = { parentStringValue: String, childStringValue: String ->
    parentStringValue.equals(other = childStringValue, ignoreCase = true)
}

/**
 * Splits the child on commas, trims and lower-cases each item, then checks for the lower-cased
 * parent; parent "web" matches child "App, WEB".
 */
val CommaSeparatedChildContainsParent: (String, String) -> Boolean = { parentStringValue: String, childStringValue: String ->
    childStringValue.split(",").map { v -> v.trim().toLowerCase() }.contains(parentStringValue.toLowerCase())
}

/**
 * Same test with the parent as the list: parent "a, b" matches child "B".
 */
val CommaSeparatedParentContainsChild: (String, String) -> Boolean = { parentStringValue: String, childStringValue: String ->
    parentStringValue.split(",").map { v -> v.trim().toLowerCase() }.contains(childStringValue.toLowerCase())
}
