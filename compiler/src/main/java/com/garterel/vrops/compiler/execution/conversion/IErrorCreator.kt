package com.garterel.vrops.compiler.execution.conversion

import com.garterel.exuno.result.ICollectionResult
import com.vmware.tvs.vrealize.adapter.core.data.ResourceCollection

/**
 * Adds collection errors to a resource collection as events.
 */
interface IErrorCreator {

    /**
     * Mutates [resourceCollection] by adding error events to the appropriate [Resource] using the errors from [iCollectionResult].
     */
    fun createErrors(resourceCollection: ResourceCollection, iCollectionResult: ICollectionResult)
}
