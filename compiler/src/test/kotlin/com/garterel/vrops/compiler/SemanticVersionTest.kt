/*
 * Checks that SemanticVersion splits a dotted string into major, minor and patch, that atLeast
 * compares those parts in order (including the one- and two-argument calls), and which malformed
 * strings throw which exception.
 */
package com.garterel.vrops.compiler

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SemanticVersionTest {

    @Test
    fun `a three part version is parsed and compared part by part`() {
        val version = SemanticVersion("6.7.2")
        assertEquals(Triple(6, 7, 2), Triple(version.major, version.minor, version.patch))
        // Equal, lower major, and equal major with lower minor all pass: the comparison stops at
        // the first part that differs, so 6.6.9 counts as below 6.7.2 even though its patch 9
        // exceeds 2.
        assertTrue(version.atLeast(6, 7, 2) && version.atLeast(5, 9, 9) && version.atLeast(6, 6, 9))
        assertFalse(version.atLeast(7) || version.atLeast(6, 8) || version.atLeast(6, 7, 3))
    }

    @Test
    fun `other forms are rejected`() {
        assertFailsWith<SemanticVersion.Exception> { SemanticVersion("6.7") }
        assertFailsWith<SemanticVersion.Exception> { SemanticVersion("6.7.0.1") }
        // Wrong part counts fail with the class's own exception. A non-numeric part in a
        // three-part string fails with the standard number parsing error instead.
        assertFailsWith<NumberFormatException> { SemanticVersion("6.x.0") }
    }
}
