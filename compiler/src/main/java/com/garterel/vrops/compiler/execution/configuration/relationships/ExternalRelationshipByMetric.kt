package com.garterel.vrops.compiler.execution.configuration.relationships

import com.garterel.exuno.common.ExUnoMetricClass
import com.garterel.exuno.defref.IExUnoMetricDefRef
import com.garterel.vrops.compiler.definition.resources.CustomMetricCalculation
import com.garterel.vrops.compiler.execution.configuration.resources.MetricConfiguration
import com.vmware.tvs.vrealize.adapter.core.extensions.relationships.RelationshipInfo
import java.util.Objects

/**
 * An external relationship that points to a metric on the resource.
 *
 * The metric key string and key type are populated later from the associated [MetricConfiguration].
 */
data class ExternalRelationshipByMetric(
    val typeString: String,
    override val externalRelationshipInfo: RelationshipInfo,
    override val externalRelationshipType: ExternalRelationshipType,
    override val valueManipulationFunction: (String) -> List<String> = { listOf(it) },
    override val externalRelationshipMethod: ExternalRelationshipMethod = ExternalRelationshipMethod.ONE_TO_ONE
) : ExternalRelationship() {
    /**
     * The string representation of the metric key
     */
    lateinit var metricKeyString : String

    // Uses the metric definition reference's type as the typeString.
    constructor(key: IExUnoMetricDefRef, externalRelationshipInfo: RelationshipInfo, externalRelationshipType: ExternalRelationshipType, valueManipulationFunction: (String) -> List<String> = { listOf(it) }, externalRelationshipMethod: ExternalRelationshipMethod = ExternalRelationshipMethod.ONE_TO_ONE) : this(key.type, externalRelationshipInfo, externalRelationshipType, valueManipulationFunction, externalRelationshipMethod)

    // Uses the custom calculation's underlying metric definition type as the typeString.
    constructor(customMetricCalculation: CustomMetricCalculation, externalRelationshipInfo: RelationshipInfo, externalRelationshipType: ExternalRelationshipType, valueManipulationFunction: (String) -> List<String> = { listOf(it) }, externalRelationshipMethod: ExternalRelationshipMethod = ExternalRelationshipMethod.ONE_TO_ONE) : this(customMetricCalculation.metricDefinition.type, externalRelationshipInfo, externalRelationshipType, valueManipulationFunction, externalRelationshipMethod)

    /**
     * The RelationshipInfo.KEY_TYPE of the key
     */
    override lateinit var keyType: RelationshipInfo.KEY_TYPE

    /**
     * Populates the late-initialized fields above from the associated [MetricConfiguration]
     */
    fun updateLateInitFields(metricConfiguration : MetricConfiguration?) {
        //If value is null just return
        if (metricConfiguration == null) return

        //Populate the key string from the metric configuration; a key metric is an identifier named by its type
        metricKeyString = if (metricConfiguration.metricClass == ExUnoMetricClass.KEY) metricConfiguration.metricType else metricConfiguration.metricKeyString()

        // Exhaustive over the metric class; KEY maps to IDENTIFIER. Reading keyType before this
        // runs throws UninitializedPropertyAccessException.
        keyType = when (metricConfiguration.metricClass) {
            ExUnoMetricClass.METRIC -> RelationshipInfo.KEY_TYPE.METRIC
            ExUnoMetricClass.PROPERTY -> RelationshipInfo.KEY_TYPE.PROPERTY
            ExUnoMetricClass.KEY -> RelationshipInfo.KEY_TYPE.IDENTIFIER
        }
    }

    /**
     * Equal only to itself; throws if another instance has the same typeString and
     * externalRelationshipInfo, so duplicate relationships are rejected.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparison ignores case, so "cpu" and "CPU" with matching info count as duplicates.
        if(other is ExternalRelationshipByMetric){
            // RelationshipInfo is compared by its string form rather than its own equality.
            if(typeString.equals(other.typeString, true) && externalRelationshipInfo.toString().equals(other.externalRelationshipInfo.toString(), true)){
                throw IllegalStateException("Duplicate ExternalRelationshipByMetric instances were encountered to external kind with RelationshipInfo: $externalRelationshipInfo")
            }
        }

        // False for any other instance, so sets never merge entries and only throw on a
        // case-insensitive match.
        return false
    }

    // Hashes the exact-case strings, so case-only variants usually land in different buckets and
    // may never be compared by equals.
    override fun hashCode(): Int {
        return Objects.hash(typeString, externalRelationshipInfo.toString())
    }
}
