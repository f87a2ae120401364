package com.garterel.vrops.compiler.execution.configuration.content

/**
 * Describes the orientation of a report
 */
enum class Orientation {
  /**
   * ReportConfiguration uses PORTRAIT unless LANDSCAPE is given explicitly.
   */
  LANDSCAPE,
  PORTRAIT
}
