@file:JvmName("ReportDefinitionKt")

package com.garterel.vrops.compiler.definition.content

/**
 * A Report definition that will include all metrics tagged as a KPI.
 */
public val KpiReportDefinition = ReportDefinition("KPIs")
    .withMetricSelector { _, metricConfiguration ->
        metricConfiguration.metricDefinition.hasTag("KPI")
    }
