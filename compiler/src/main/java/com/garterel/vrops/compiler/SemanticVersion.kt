/*
 * Parses a "major.minor.patch" string into three integers at construction and lets callers test
 * whether this version is at least a given one; input that lacks exactly three parts or has a
 * non-integer part throws during construction.
 */
package com.garterel.vrops.compiler

class SemanticVersion(fullVersion: String) {
    val major: Int;
    val minor: Int;
    val patch: Int;

    init {
        val pieces = fullVersion.split(".");
        if (pieces.size != 3) {
            throw Exception("Version found, ${fullVersion}, does not match the expected format.")
        }
        major = pieces[0].toInt()
        minor = pieces[1].toInt()
        patch = pieces[2].toInt()
    }

    /**
     * Lower fields matter only when the higher ones tie, so 2.0.0 atLeast(1, 9, 9) is true and
     * 1.4.7 atLeast(1, 5) is false.
     */
    fun atLeast(major: Int, minor: Int = 0, patch: Int = 0): Boolean = if (this.major < major) {
        false
    } else if (this.major == major && this.minor < minor) {
        false
    } else if (this.major == major && this.minor == minor && this.patch < patch ) {
        false
    } else {
        true
    }

    class Exception(override val message: String, override val cause: Throwable?): java.lang.Exception(message) {
        constructor(message: String): this(message, null);
    }
}
