/*
 * Looks up an Api instance in the component's Koin instance registry each time it is invoked,
 * using the name, optional scope and parameters fixed at construction.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.writercontroller.api.Api

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class ApiResolver(
  private val component: KoinComponent,
  private val name: String,
  private val scope: Scope?,
  private val parameters: ParameterDefinition) : () -> Any {
  override fun invoke(): Any {
    return component.getKoin().instanceRegistry.resolve(InstanceRequest(name, Api::class, scope, parameters))
  }
}
