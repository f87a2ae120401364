/*
 * Holds a single SymptomConfiguration as an immutable data class value.
 */
package com.garterel.vrops.compiler.execution.configuration.error

import com.garterel.vrops.compiler.execution.configuration.alerting.SymptomConfiguration

data class ErrorConfiguration(val symptom : SymptomConfiguration)
