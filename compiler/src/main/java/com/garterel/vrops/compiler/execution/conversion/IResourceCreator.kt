/*
 * Contract for filling a resource collection from a collection result through separate steps.
 * Resources are created using vSphere client results keyed by string. Metrics, events,
 * relationships and errors are each converted by their own method, and every method takes the same
 * collection and result. It exposes the six helper creators it is built from: resource keys,
 * metrics, metric keys, events, relationships and errors.
 */
package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.ICollectionResult
import com.garterel.vrops.compiler.execution.CounterMetricCache
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection
import com.vmware.vim25.ObjectContent

interface IResourceCreator {

    val resourceKeysCreator: IResourceKeysCreator

    val metricsCreator: IMetricsCreator

    val metricKeysCreator: IMetricKeysCreator

    val eventsCreator: IEventsCreator

    val relationshipsCreator: IRelationshipsCreator

    val errorCreator: IErrorCreator

    fun createResources(
        resourceCollection: ResourceCollection,
        iCollectionResult: ICollectionResult,
        vSphereClientResults: Map<String, List<ObjectContent>>
    )

    fun convertMetrics(
        resourceCollection: ResourceCollection,
        iCollectionResult: ICollectionResult,
        counterMetricCache: CounterMetricCache?
    )

    fun convertEvents(resourceCollection: ResourceCollection, iCollectionResult: ICollectionResult)

    fun convertRelationships(resourceCollection: ResourceCollection, iCollectionResult: ICollectionResult)

    fun convertErrors(resourceCollection: ResourceCollection, iCollectionResult: ICollectionResult)
}
