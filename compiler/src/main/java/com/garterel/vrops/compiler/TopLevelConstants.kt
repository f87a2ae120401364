/*
 * Parses the version from ExUnoVersion.getVersion() on first access and reuses it afterwards.
 */
package com.garterel.vrops.compiler

import com.garterel.exuno.common.ExUnoVersion

val EX_UNO_VERSION: SemanticVersion by lazy { SemanticVersion(ExUnoVersion.getVersion()) }
