/*
 * Marks an element as a leaf; a SymptomSetNode whose children are all leaves builds as SET.
 */
package com.garterel.vrops.compiler.definition.alerting

abstract class SymptomSetLeafNode : SymptomSetElement()
