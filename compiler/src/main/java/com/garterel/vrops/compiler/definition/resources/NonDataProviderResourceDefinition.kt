package com.garterel.vrops.compiler.definition.resources

import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.vmware.tvs.vrealize.adapter.core.data.Resource

/**
 * Resources do not need to be defined if they are never intended to be the object that is reported to vROps
 */
abstract class NonDataProviderResourceDefinition protected constructor(
    val resourceName: String,
    val resourceKind: String,
    val resourceKindLabel: String
) {
    /**
     * Returns a Boolean indicating whether or not the provided *child resource* matches with *this* object instance.
     */
    protected var childFilterFunction: (Resource) -> Boolean = { false }

    /**
     * Returns a Boolean indicating whether or not the provided *parent resource* matches with *this* object instance.
     */
    protected var parentFilterFunction: (Resource) -> Boolean = { false }

    /**
     * Both kind sets start empty and the filters default to matching nothing, so an instance
     * relates to no resource until setChildren or setParents is called. Subclasses can read the
     * sets but only change them through those setters.
     */
    protected var relatedChildKinds: Set<IExUnoResourceDefRef> = setOf()
        private set
    protected var relatedParentKinds: Set<IExUnoResourceDefRef> = setOf()
        private set

    /**
     * Identifies which **Resource** objects are able to serve as one of the **children** of **THIS** object.
     *
     * @param references    A Set of [IExUnoResourceDefRef] implementations. These IDs will be compared to the ID of each collected
     * [Resource] to see if they are able to be the "child" of **THIS** object
     * @param filterFunction    A function that takes in the **CHILD** resource, which should have a property to compare to
     * to see if it matches with **THIS** object
     */
    protected fun setChildren(references: Set<IExUnoResourceDefRef>, filterFunction: (Resource) -> Boolean) {
        // Any kinds and filter set earlier are replaced, not merged.
        relatedChildKinds = references
        childFilterFunction = filterFunction
    }

    /**
     * Identifies which **Resource** objects are able to serve as one of the **parents** of **THIS** object
     *
     * @param references    A Set of [IExUnoResourceDefRef] implementations. These IDs will be compared to the ID of each collected
     * [Resource] to see if they are able to be the "parent" of **THIS** object
     * @param filterFunction    A function that takes in the **PARENT** resource, which should have a property to compare to
     * to see if it matches with **THIS** object
     */
    protected fun setParents(references: Set<IExUnoResourceDefRef>, filterFunction: (Resource) -> Boolean): NonDataProviderResourceDefinition {
        // Any kinds and filter set earlier are replaced, not merged.
        relatedParentKinds = references
        parentFilterFunction = filterFunction

        // Returns this instance so further configuration calls can be chained.
        return this
    }
}
