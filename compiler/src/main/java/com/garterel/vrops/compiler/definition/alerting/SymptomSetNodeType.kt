/*
 * SET applies when every child is a leaf; otherwise SETS, with each leaf child wrapped in its own
 * SET.
 */
package com.garterel.vrops.compiler.definition.alerting

enum class SymptomSetNodeType {
    SET,
    SETS
}
