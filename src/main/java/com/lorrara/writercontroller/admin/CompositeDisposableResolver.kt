/*
 * Looks up a CompositeDisposable in the component's Koin instance registry on each invoke, with
 * the name, optional scope and parameters given at construction; the result is typed only as Any.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.disposables.CompositeDisposable

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class CompositeDisposableResolver(
  private val component: KoinComponent,
  private val name: String,
  private val scope: Scope?,
  private val parameters: ParameterDefinition) : () -> Any {
  override fun invoke(): Any {
    return component.getKoin().instanceRegistry.resolve(InstanceRequest(name, CompositeDisposable::class, scope, parameters))
  }
}
