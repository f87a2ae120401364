/*
 * Declares one read-only property through which implementers supply a management pack definition.
 */
package com.garterel.vrops.compiler.generation

import com.garterel.vrops.compiler.definition.ManagementPackDefinition

interface IManagementPackConfigurationHolder
{
    val managementPackDefinition : ManagementPackDefinition
}
