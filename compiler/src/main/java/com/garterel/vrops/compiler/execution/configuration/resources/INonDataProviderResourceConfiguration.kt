/*
 * Describes a resource kind by name, kind and label, plus its related child and parent kinds.
 */
package com.garterel.vrops.compiler.execution.configuration.resources

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.vmware.tvs.vrealize.adapter.core.data.Resource

interface INonDataProviderResourceConfiguration {
    val resourceName: String
    val resourceKind: String
    val resourceKindLabel: String
    /**
     * Predicates that decide which Resource objects count as children or parents.
     */
    val childFilterFunction: (Resource) -> Boolean
    val parentFilterFunction: (Resource) -> Boolean
    val relatedChildKinds: Set<IExUnoResourceDefRef>
    val relatedParentKinds: Set<IExUnoResourceDefRef>
}
