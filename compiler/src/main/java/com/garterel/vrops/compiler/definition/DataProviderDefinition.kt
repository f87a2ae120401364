package com.garterel.vrops.compiler.definition

import com.garterel.exuno.ISelfDescribingDataCollector
import com.garterel.exuno.definition.ICollectionResultDefinition
import com.garterel.exuno.definition.IConnectionInfoDefinition
import com.garterel.exuno.definition.IRelationshipDefinition
import com.garterel.exuno.defref.IConnectionInfoParameterDefRef
import com.garterel.exuno.defref.IExUnoDataCollectorDefRef
import com.garterel.exuno.defref.IExUnoErrorDefRef
import com.garterel.exuno.defref.IExUnoResourceDefRef
import com.garterel.vrops.compiler.definition.error.ErrorDefinition
import com.garterel.vrops.compiler.definition.resources.ResourceDefinition
import com.garterel.vrops.compiler.definition.user.CollectionTimeConfiguration
import com.garterel.vrops.compiler.definition.user.ConfigurationField
import com.garterel.vrops.compiler.execution.configuration.DataProviderConfiguration
import com.garterel.vrops.compiler.execution.configuration.resources.DeprecatedResourceConfiguration
import com.garterel.vrops.compiler.execution.configuration.user.CredentialSet
import com.garterel.vrops.compiler.execution.configuration.user.CredentialSetViaReference
import com.garterel.vrops.compiler.execution.configuration.user.DeprecatedCredentialSet
import com.garterel.vrops.compiler.execution.conversion.IResourceCreator
import com.integrien.alive.common.adapter3.config.ResourceConfig

/**
 * A class that describes a data provider's configuration and structure. This class contains methods to
 * aide in building up the configuration of the data provider.
 */
class DataProviderDefinition(
    selfDescribingDataCollector: ISelfDescribingDataCollector,
    internal val dataCollectorDefRef: IExUnoDataCollectorDefRef) {

    /**
     * The connection info parameters that were defined in the data collector's [IConnectionInfoDefinition].
     */
    private val connectionInfoDefinition: IConnectionInfoDefinition = selfDescribingDataCollector.describeConnectionInfo()

    /**
     * The resources, relationships and errors returned from data collection, as defined in the
     * [ICollectionResultDefinition].
     */
    private val collectionResultDefinition: ICollectionResultDefinition = selfDescribingDataCollector.describeCollectionResult()

    /**
     * The name of the data collector class, passed on to the built [DataProviderConfiguration].
     */
    private val dataCollectorClassString: String = selfDescribingDataCollector.javaClass.name

    /**
     * The data collector's type, used when building the resource and error configurations.
     */
    private val dataCollectorType = selfDescribingDataCollector.collectorType

    /**
     * A map used to quickly resolve parameter definitions based on their name.
     */
    private val nameToParameterDefinition = connectionInfoDefinition.parameterDefinitions.associateBy { it.name }

    /**
     * A mapping of fields in the properties file to the name of the deprecated parameter they replace.
     */
    private val deprecatedPropertyMapping = mutableMapOf<String, String>()

    /**
     * The [ResourceDefinition] of each resource in the definition, keyed by its resource reference.
     */
    val resourceTypeToResourceDefinition: MutableMap<IExUnoResourceDefRef, ResourceDefinition>
    /**
     * Each error's ErrorDefinition, keyed by its error reference. Filled in construction.
     */
    val errorTypeToErrorDefinition: MutableMap<IExUnoErrorDefRef, ErrorDefinition>
    /**
     * Adapter instance fields keyed by parameter name; fields leave this map when moved elsewhere.
     */
    val adapterConfiguration = mutableMapOf<String, ConfigurationField.AdapterInstance>()

    /**
     * The credential sets of the data provider. Fields that are part of a credential set are removed from the
     * adapter instance configuration.
     */
    val credentialSets = mutableSetOf<CredentialSet>()

    /**
     * The deprecated credential sets of the data provider.
     */
    val deprecatedCredentialSets = mutableSetOf<DeprecatedCredentialSet>()

    /**
     * The deprecated resource configurations of the data provider.
     */
    val deprecatedResources = mutableSetOf<DeprecatedResourceConfiguration>()

    /**
     * The connection info parameters whose values are configured in the properties file instead of as an
     * adapter instance configuration.
     */
    val fieldsInPropertiesFile = mutableMapOf<IConnectionInfoParameterDefRef, ConfigurationField.PropertiesFile>()

    /**
     * These connection info parameters will not be displayed to the user, but their values can be configured with
     * a computation function
     */
    var hiddenConnectionInfoParameters = mutableMapOf<IConnectionInfoParameterDefRef, ConfigurationField.Hidden>()

    /**
     * Holds the start and end time fields and the time computation; each builder method replaces
     * the whole value, keeping the other two parts.
     */
    var collectionTimeConfiguration: CollectionTimeConfiguration = CollectionTimeConfiguration(null, null, null)

    /**
     * Whether the data provider is marked for optional execution, see [withOptionalExecution].
     */
    var optionalExecution: Boolean = false

    /**
     * An optional [IResourceCreator] passed on to the built configuration.
     */
    private var resourceCreator: IResourceCreator? = null

    /**
     * The instance of [ISelfDescribingDataCollector] that can be reused if the data provider
     * is designed to do so. To reinstantiate new instances of a self-describing data collector for
     * every collection, use [instantiateNewDataCollectorForEachCollection].
     */
    private var selfDescribingDataCollector: ISelfDescribingDataCollector? = selfDescribingDataCollector

    init {
        // Each relationship is filed under both of its resource types, so a resource sees the
        // relationships where it is either end. A relationship between two resources of the same
        // type lands once in that type's set, because the set ignores the duplicate add.
        val resourceTypeToRelationships = mutableMapOf<String, MutableSet<IRelationshipDefinition>>()
        collectionResultDefinition.relationshipDefinitions.forEach { relationship ->
            listOf(relationship.resourceOneType, relationship.resourceTwoType).forEach { type ->
                resourceTypeToRelationships.getOrPut(type, { mutableSetOf() }).add(relationship)
            }
        }

        val resourceTypeToRefMap = dataCollectorDefRef.resources.associateBy { it.type }
        // Every resource type in the collection result must have a matching resource reference
        // with the same type, or construction fails with IllegalStateException. References with no
        // matching definition are simply not included.
        resourceTypeToResourceDefinition = collectionResultDefinition.resourceDefinitions.map { resourceDefinition ->
            val resourceRef = resourceTypeToRefMap[resourceDefinition.type]
                ?: throw IllegalStateException("An instance of IExUnoResourceDefRef was not found with type ${resourceDefinition.type}")

            resourceRef to ResourceDefinition(
                resourceDefinition,
                resourceTypeToRelationships.getOrDefault(resourceDefinition.type, listOf()),
                resourceRef
            )
        }.toMap().toMutableMap()

        // Errors follow the same rule as resources: a defined error type with no matching error
        // reference stops construction.
        val errorTypeToRefMap = dataCollectorDefRef.errors.associateBy { it.type }
        errorTypeToErrorDefinition =
            collectionResultDefinition.errorDefinitions.map { errorDefinition ->
                val errorRef = errorTypeToRefMap[errorDefinition.type]
                    ?: throw IllegalStateException("An instance of IExUnoErrorDefRef was not found with type ${errorDefinition.type}")

                errorRef to ErrorDefinition(errorDefinition, errorRef)
            }.toMap().toMutableMap()

        // Every connection info parameter starts out as an adapter instance field. The later
        // builder calls then move fields out of this map into credential sets, the properties file
        // or the hidden parameters.
        nameToParameterDefinition.forEach { entry ->
            val configurationField = ConfigurationField.AdapterInstance(entry.value)
            adapterConfiguration[entry.key] = configurationField

            // Only this data provider key gets a start time field by default; the end time field
            // and time computation stay null until the builder methods set them.
            if (configurationField.dataProviderKey == "event_cutoff_time") {
                collectionTimeConfiguration = CollectionTimeConfiguration(
                    configurationField,
                    null,
                    null
                )
            }
        }
    }

    /**
     * Sets the [IResourceCreator] of the data provider.
     */
    fun withResourceCreator(resourceCreator: IResourceCreator): DataProviderDefinition {
        this.resourceCreator = resourceCreator
        return this
    }

    /**
     * Drops the reused data collector instance so that a new self-describing data collector is instantiated
     * for every collection.
     */
    fun instantiateNewDataCollectorForEachCollection(): DataProviderDefinition {
        // With no collector instance, the built configuration gets null here; that null is the
        // signal for a new collector per collection.
        this.selfDescribingDataCollector = null
        return this
    }

    /**
     * Excludes specific resources from being added to the management pack. Every given resource must be defined.
     */
    fun withoutResources(vararg resourcesToExclude: IExUnoResourceDefRef): DataProviderDefinition {
        resourcesToExclude.forEach {
            // A resource that is not defined makes the non-null assertion throw
            // NullPointerException, so only references present in the collection result may be
            // excluded.
            resourceTypeToResourceDefinition[it]!!.includeInManagementPack = false
        }
        return this
    }

    /**
     * Applies the given treatment to the [ResourceDefinition] of the resource. The resource must be defined.
     */
    fun withSpecialTreatmentForResource(
        exUnoResourceDefRef: IExUnoResourceDefRef,
        resourceConfigurationTreatment: (ResourceDefinition) -> Unit): DataProviderDefinition {
        // Throws NullPointerException when the resource is not defined, unlike the error variant,
        // which throws IllegalStateException with a message.
        resourceTypeToResourceDefinition[exUnoResourceDefRef]!!.also {
            resourceConfigurationTreatment(it)
        }
        return this
    }

    /**
     * Applies [withSpecialTreatmentForResource] to every resource and treatment in the map.
     */
    fun withSpecialTreatmentForResources(
        resourceDefRefToTreatment: Map<IExUnoResourceDefRef, (ResourceDefinition) -> Unit>): DataProviderDefinition {
        resourceDefRefToTreatment.forEach {
            withSpecialTreatmentForResource(it.key, it.value)
        }
        return this
    }

    /**
     * Applies the given treatment to the [ErrorDefinition] of the error. Throws if the error is not defined.
     */
    fun withSpecialTreatmentForError(
        exUnoErrorDefRef: IExUnoErrorDefRef,
        definition: (ErrorDefinition) -> Unit): DataProviderDefinition {
        val errorDefinition = errorTypeToErrorDefinition[exUnoErrorDefRef]
            ?: throw IllegalStateException("An instance of ErrorDefinition was not found with type ${exUnoErrorDefRef.type}")

        definition(errorDefinition)
        return this
    }

    /**
     * Applies [withHiddenConfigurationField] to every parameter and value calculation function in the map.
     */
    fun withHiddenConfigurationFields(
        parameterToValueManipulationFunction: Map<IConnectionInfoParameterDefRef, (Int, String, ResourceConfig) -> String>): DataProviderDefinition {
        parameterToValueManipulationFunction.forEach {
            withHiddenConfigurationField(it.key, it.value)
        }
        return this
    }

    /**
     * Hides the connection info parameter from the user and sets the function that calculates its value. By default
     * the value is left unchanged. Parameters that are neither in the adapter configuration nor in the properties file
     * are ignored.
     */
    fun withHiddenConfigurationField(
        parameterReference: IConnectionInfoParameterDefRef,
        function: (Int, String, ResourceConfig) -> String = { _, value, _ -> value }): DataProviderDefinition {

        // A field is held in only one place: it is taken out of the adapter configuration, or
        // failing that out of the properties file, before it becomes hidden. A parameter found in
        // neither, such as one already moved into a credential set, is silently left alone.
        var entry = adapterConfiguration.remove(parameterReference.name) as? ConfigurationField.Active

        if (entry == null) {
            entry = fieldsInPropertiesFile.remove(parameterReference)
        }

        entry?.also {
            it.functionThatCalculatesValue = function
            val hidden = ConfigurationField.Hidden(it)
            hiddenConnectionInfoParameters[parameterReference] = hidden
        }
        return this
    }

    /**
     * Applies the given treatment to the adapter configuration field of the connection info parameter. The field
     * must be in the adapter configuration.
     */
    fun withSpecialTreatmentForConfigurationField(
        connectionInfoParameter: IConnectionInfoParameterDefRef,
        configurationFieldTreatment: (ConfigurationField.Active) -> Unit): DataProviderDefinition {
        // Only fields still in the adapter configuration can be treated. A field already moved
        // into the properties file, into a credential set or into the hidden parameters fails the
        // non-null assertion.
        adapterConfiguration[connectionInfoParameter.name]!!.also {
            configurationFieldTreatment(it)
        }
        return this
    }

    /**
     * Applies [withSpecialTreatmentForConfigurationField] to every parameter and treatment in the map.
     */
    fun withSpecialTreatmentForConfigurationFields(
        connectionInfoParameterDefRefToTreatment: Map<IConnectionInfoParameterDefRef, (ConfigurationField.Active) -> Unit>): DataProviderDefinition {
        connectionInfoParameterDefRefToTreatment.forEach {
            withSpecialTreatmentForConfigurationField(it.key, it.value)
        }
        return this
    }

    /**
     * Denotes that the fields for the properties file, denoted by [fieldsForPropertiesFile], are to
     * be configured in the properties file instead of as an adapter instance configuration.
     */
    fun withFieldsInPropertiesFile(
        vararg fieldsForPropertiesFile: IConnectionInfoParameterDefRef): DataProviderDefinition {
        // Moving a field into the properties file removes it from the adapter configuration, or
        // else from the hidden parameters, so calling this after withHiddenConfigurationField
        // undoes the hiding. Unknown references are skipped without error.
        fieldsForPropertiesFile.forEach { ref ->
            var maybeCurrentParameter: ConfigurationField.Active? = adapterConfiguration.remove(ref.name)

            if (maybeCurrentParameter == null) {
                maybeCurrentParameter = hiddenConnectionInfoParameters.remove(ref)
            }

            maybeCurrentParameter?.also {
                fieldsInPropertiesFile[ref] = ConfigurationField.PropertiesFile(it)
            }
        }
        return this
    }

    /**
     * Maps a field in the properties file to the deprecated parameter it replaces. The field must already be in the
     * properties file, see [withFieldsInPropertiesFile], and only one deprecated parameter is permitted per field.
     */
    fun withDeprecatedFieldsInPropertyFile(
        currentParameter: IConnectionInfoParameterDefRef,
        deprecatedParameter: String): DataProviderDefinition {

        if (!fieldsInPropertiesFile.containsKey(currentParameter)) {
            // withFieldsInPropertiesFile has to run first.
            throw IllegalStateException("${currentParameter.name} has a mapping to a deprecated field specified in withDeprecatedFieldsInPropertyFile but it is not defined as a property. withFieldsInPropertiesFile must be called before this call.")
        }

        // The second mapping for the same field is rejected rather than replacing the first, which
        // keeps the first deprecated name.
        if (deprecatedPropertyMapping[currentParameter.name] != null) {
            throw IllegalStateException("Deprecated parameter which maps to ${currentParameter.name} is specified more than once using " +
                    "withDeprecatedFieldsInPropertyFile. Currently, only one deprecated parameter is permitted per field.")
        }

        deprecatedPropertyMapping[currentParameter.name] = deprecatedParameter
        return this
    }

    /**
     * Marks the data provider for optional execution.
     */
    fun withOptionalExecution(): DataProviderDefinition {
        optionalExecution = true
        return this
    }

    /**
     * Denotes that the fields of the associated credential set are grouped under a [CredentialSet]. These fields are
     * removed from the adapter instance configuration.
     */
    fun withCredentialSets(
        vararg credentialSetViaReferences: CredentialSetViaReference): DataProviderDefinition {

        credentialSets.addAll(
            credentialSetViaReferences.map { credentialSetViaReference ->
                val configurationFieldSet = mutableSetOf<ConfigurationField.Credential>()

                // The name is removed from the adapter configuration even when no parameter
                // definition has that name; only names with a definition end up as credential
                // fields in the set.
                credentialSetViaReference.configurationFields.forEach {
                    adapterConfiguration.remove(it.name)

                    nameToParameterDefinition[it.name]?.also { parameterDefinition ->
                        configurationFieldSet.add(ConfigurationField.Credential(parameterDefinition))
                    }
                }

                CredentialSet(
                    credentialSetViaReference.key,
                    credentialSetViaReference.label,
                    configurationFieldSet)
            })
        return this
    }

    /**
     * Adds the given deprecated credential sets to the data provider.
     */
    fun withDeprecatedCredentialSets(
        vararg credentials: DeprecatedCredentialSet): DataProviderDefinition {
        deprecatedCredentialSets.addAll(credentials)
        return this
    }

    /**
     * Adds the given deprecated resource configurations to the data provider.
     */
    fun withDeprecatedResources(
        vararg deprecatedResources: DeprecatedResourceConfiguration): DataProviderDefinition {
        this.deprecatedResources.addAll(deprecatedResources)
        return this
    }

    fun withCollectionStartTimeField(startTimeParameter: IConnectionInfoParameterDefRef): DataProviderDefinition {

        // The field is looked up wherever it now lives, so this works before or after the field is
        // moved. An unknown parameter leaves the time configuration unchanged. Later calls replace
        // the start field set by default for event_cutoff_time.
        findConfigurationField(startTimeParameter)?.also {
            collectionTimeConfiguration = CollectionTimeConfiguration(
                it,
                collectionTimeConfiguration.endTimeField,
                collectionTimeConfiguration.timeComputation
            )
        }
        return this
    }

    fun withCollectionEndTimeField(endTimeParameter: IConnectionInfoParameterDefRef): DataProviderDefinition {
        findConfigurationField(endTimeParameter)?.also {
            collectionTimeConfiguration = CollectionTimeConfiguration(
                collectionTimeConfiguration.startTimeField,
                it,
                collectionTimeConfiguration.timeComputation
            )
        }
        return this
    }

    private fun findConfigurationField(parameter: IConnectionInfoParameterDefRef): ConfigurationField.Active? {
        // Lookup order is adapter configuration, then properties file, then hidden parameters. The
        // builder methods keep each field in one place at a time, so in practice only one of them
        // can match.
        return adapterConfiguration[parameter.name] ?: fieldsInPropertiesFile[parameter] ?: hiddenConnectionInfoParameters[parameter]
    }

    /**
     * The end time and start time fields already set are kept; only the computation is replaced.
     */
    fun withCollectionTimeCalculation(function: (Long?, Long) -> Pair<Long, Long>): DataProviderDefinition {
        collectionTimeConfiguration = CollectionTimeConfiguration(
            collectionTimeConfiguration.startTimeField,
            collectionTimeConfiguration.endTimeField,
            function
        )
        return this
    }

    /**
     * Takes all of the values currently held in the data provider definition and returns a [DataProviderConfiguration] instance.
     */
    internal fun build(productOwner: String, targetProduct: String): DataProviderConfiguration {
        // Resource maps stay keyed by reference, while properties file and hidden fields are
        // re-keyed by parameter name for the built configuration.
        val resourceConfigurations = resourceTypeToResourceDefinition
            .mapValues { it.value.build(productOwner, targetProduct, dataCollectorType) }

        val fieldsConfigurations =
            fieldsInPropertiesFile.mapKeys { it.key.name }

        val hiddenConfigurations =
            hiddenConnectionInfoParameters.mapKeys { it.key.name }

        // An error whose build returns null is left out of the result, so the error map may hold
        // fewer entries than the definitions.
        val errorConfigurations =
            errorTypeToErrorDefinition
                .mapNotNull { (type, errorDefinition) ->
                    errorDefinition.build(productOwner, targetProduct, dataCollectorType)?.let { type to it }
                }.toMap()

        // The mutable maps and sets of this definition are passed as they are, so the definition
        // should not be changed after build.
        return DataProviderConfiguration(
            dataCollectorDefRef,
            collectionResultDefinition,
            dataCollectorClassString,
            resourceConfigurations,
            adapterConfiguration,
            credentialSets,
            deprecatedCredentialSets,
            deprecatedResources,
            fieldsConfigurations,
            hiddenConfigurations,
            collectionTimeConfiguration,
            resourceCreator,
            selfDescribingDataCollector,
            optionalExecution,
            errorConfigurations,
            deprecatedPropertyMapping
        )
    }
}
