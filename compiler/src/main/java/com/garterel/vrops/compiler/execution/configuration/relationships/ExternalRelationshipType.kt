package com.garterel.vrops.compiler.execution.configuration.relationships

enum class ExternalRelationshipType {

    /**
     *  The current resource is the child of the identified external resource
     */
    CHILD_OF_EXTERNAL{
        override val resourceIsChildOfExternal = true
    },

    /**
     *  The current resource is the parent of the identified external resource
     */
    PARENT_OF_EXTERNAL{
        override val resourceIsChildOfExternal = false
    };

    /**
     * True only for CHILD_OF_EXTERNAL, which says which side of the pair becomes the parent.
     */
    abstract val resourceIsChildOfExternal : Boolean

}
