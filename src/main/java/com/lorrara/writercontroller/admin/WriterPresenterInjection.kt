/*
 * Resolves a WriterPresenter from Koin when called as a function. Each call builds an
 * InstanceRequest from the stored name, scope and parameters and passes it to the component's
 * instance registry.
 */
package com.lorrara.writercontroller.admin

import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

class WriterPresenterInjection(
    private val component: KoinComponent,
    private val name: String,
    private val scope: Scope?,
    private val parameters: ParameterDefinition
) : () -> WriterPresenter {
    override fun invoke(): WriterPresenter {
        val request = InstanceRequest(name, WriterPresenter::class, scope, parameters)
        return component.getKoin().instanceRegistry.resolve(request)
    }
}
