/*
 * Wraps one symptom configuration as a symptom-set element whose symptom list holds only that
 * symptom.
 */
package com.garterel.vrops.compiler.execution.configuration.alerting

class NotConfiguration(
        val symptom: SymptomConfiguration
) : SymptomSetConfigurationElement() {
    /**
     * E.g. symptom id "symptom-x" gives "not-symptom-x-".
     */
    override val id: String
        get() = "not-${symptom.id}-"

    override val symptoms: List<SymptomConfiguration>
        get() = listOf(symptom)
}
