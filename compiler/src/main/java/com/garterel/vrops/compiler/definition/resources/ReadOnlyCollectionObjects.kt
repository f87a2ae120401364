/*
 * Bundles one resource's read-only inputs: the resource itself, its collection result, vSphere
 * ObjectContent lists keyed by string, and a read-only counter metric cache.
 */
package com.garterel.vrops.compiler.definition.resources

import com.garterel.exuno.result.ICollectionResult
import com.garterel.exuno.result.IResource
import com.garterel.vrops.compiler.execution.IReadOnlyCounterMetricCache
import com.vmware.vim25.ObjectContent

data class ReadOnlyCollectionObjects(
    val thisResource: IResource,
    val collectionResult: ICollectionResult,
    val vSphereClientResults: Map<String, List<ObjectContent>>,
    val readOnlyCounterMetricCache: IReadOnlyCounterMetricCache
)
