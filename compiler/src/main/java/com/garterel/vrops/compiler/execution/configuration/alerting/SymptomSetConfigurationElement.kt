package com.garterel.vrops.compiler.execution.configuration.alerting

/**
 * A single element in a [SymptomSetConfigurationNode]
 */
sealed class SymptomSetConfigurationElement {
    /**
     * Used to identify the element; derived elements such as NotConfiguration build theirs from
     * their symptoms' ids.
     */
    abstract val id: String

    /**
     * The symptom configurations contained in this symptom set configuration element.
     */
    abstract val symptoms: List<SymptomConfiguration>
}
