/*
 * A checked exception type that carries only a message.
 */
package com.garterel.vrops.compiler.execution

class UninitializedManagementPackConstantsException(message: String) : Exception(message) { }
