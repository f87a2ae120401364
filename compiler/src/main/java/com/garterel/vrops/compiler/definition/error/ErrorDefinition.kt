/*
 * Collects the alerting settings for one error definition and turns them into an
 * ErrorConfiguration. Defaults come from the definition's intermittent flag, category and
 * severity, and callers may override any of them through the setters. Call the setters before
 * build, because build reads whatever values are current at that moment. Calling exclude makes
 * build return null.
 */
package com.garterel.vrops.compiler.definition.error

import com.garterel.exuno.common.ExUnoErrorCategory
import com.garterel.exuno.common.ExUnoErrorSeverity
import com.garterel.exuno.definition.IErrorDefinition
import com.garterel.exuno.defref.IExUnoErrorDefRef
import com.garterel.vrops.compiler.execution.configuration.alerting.Condition
import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomConfiguration
import com.garterel.vrops.compiler.execution.configuration.error.ErrorConfiguration
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertSubType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.AlertType
import com.garterel.vrops.compiler.generation.DescribeEnums.AlertDefinition.State.Impact.Key
import com.garterel.vrops.compiler.generation.DescribeEnums.Symptoms.Severity

class ErrorDefinition(
    private val errorDefinition: IErrorDefinition,
    private val errorDefinitionReference: IExUnoErrorDefRef
) {
    // ***********************************
    // region Properties
    // ***********************************

    private var include = true

    /**
     * Intermittent errors default to 3 cycles instead of 1, and cancelCycle below follows the same
     * rule.
     */
    private var waitCycle = if (errorDefinition.isIntermittent) 3 else 1

    private var cancelCycle = if (errorDefinition.isIntermittent) 3 else 1

    private var alertType = AlertType.Application

    /**
     * Collection issues, connectivity, undefined and any other category map to Availability, while
     * authentication, permissions, dependencies and configuration map to Configuration.
     */
    private var alertSubType = when (errorDefinition.category) {
        ExUnoErrorCategory.COLLECTION_ISSUES -> AlertSubType.Availability
        ExUnoErrorCategory.AUTHENTICATION -> AlertSubType.Configuration
        ExUnoErrorCategory.PERMISSIONS -> AlertSubType.Configuration
        ExUnoErrorCategory.CONNECTIVITY -> AlertSubType.Availability
        ExUnoErrorCategory.DEPENDENCIES -> AlertSubType.Configuration
        ExUnoErrorCategory.CONFIGURATION -> AlertSubType.Configuration
        ExUnoErrorCategory.UNDEFINED -> AlertSubType.Availability
        else -> AlertSubType.Availability
    }

    /**
     * Each severity maps one level lower: FATAL becomes Critical, CRITICAL becomes Warning, and
     * STANDARD or a missing severity becomes Info.
     */
    private var severity = when (errorDefinition.severity) {
        ExUnoErrorSeverity.FATAL -> Severity.Critical
        ExUnoErrorSeverity.CRITICAL -> Severity.Warning
        ExUnoErrorSeverity.STANDARD -> Severity.Info
        null -> Severity.Info
    }

    // endregion


    fun exclude() {
        include = false
    }

    fun setWaitCycle(cycles: Int) {
        waitCycle = cycles
    }

    fun setCancelCycle(cycles: Int) {
        cancelCycle = cycles
    }

    fun setAlertType(type: AlertType) {
        alertType = type
    }

    fun setAlertSubType(type: AlertSubType) {
        alertSubType = type
    }

    fun setSeverity(severity: Severity) {
        this.severity = severity
    }


    internal fun build(
        productOwner: String,
        targetProduct: String,
        dataCollectorType: String
    ): ErrorConfiguration? {
        // Blank parts are dropped, and spaces, dots and hyphens become underscores in the
        // lowercased prefix, but the type suffix is kept unchanged. For example, "Foo Bar",
        // "my.app", "" and type "E1" give "symptom-foo_bar_my_app_adapter_instance-E1".
        val symptomId =
            ("symptom-" + listOf(productOwner, targetProduct, dataCollectorType, "adapter_instance")
                .filter { it.isNotBlank() }
                .joinToString("_")
                .replace(" ", "_")
                .replace(".", "_")
                .replace("-", "_")
                .toLowerCase()) + "-" + errorDefinition.type

        // The type label serves both as the symptom's name and as its error condition.
        val symptom = SymptomConfiguration(
            symptomId,
            errorDefinition.typeLabel,
            severity,
            Condition.ErrorCondition(errorDefinition.typeLabel),
            errorDefinition.recommendation,
            waitCycle,
            cancelCycle,
            true,
            alertType,
            alertSubType,
            Key.Health
        )

        // The symptom is built even when the definition is excluded, but only an included one is
        // wrapped and returned.
        return if (include) ErrorConfiguration(symptom)
        else null
    }
}
