package com.garterel.vrops.compiler.execution.configuration.relationships

/**
 * Decides whether one value links to a single external resource or to every resource that shares
 * that value.
 */
enum class ExternalRelationshipMethod {
    /**
     *  Each distinct value indicates a unique [ResourceKind] name, and a single relationship should be created to the [ResourceKind].
     *  Example: datastore://FooDataProvider contains an array value "folders" with [FooDataProvider-folder-01, FooDataProvider-folder-02].
     */
    ONE_TO_ONE {
        override val relationshipToMultipleResources = false
    },

    /**
     *  Each distinct value indicates a unique [ResourceKind] name, and one or multiple relationship may exist to this resource kind
     *  Example: datastore://barProvider contains foobar on [barProvider-resource-01] = "fooprovider-kind01"
     *  And notable: fooprovider://fooprovider-kind01-r01 also has a metric called [fooprovider-kind01-r01/foobar] = "value"
     *
     *  In this example, a relationship must be created with ALL [fooProvider-kind01-*] resources that contain the same value.
     *  Therefore [Set<Resource>] contains potentially multiple resources that match the previous example.
     *
     */
    ONE_TO_MANY {
        override val relationshipToMultipleResources: Boolean = true
    };

    /**
     * True only for ONE_TO_MANY. Callers read this flag instead of comparing against the enum
     * constants.
     */
    abstract val relationshipToMultipleResources: Boolean

}
