/* Stand-in for Koin 1.x's Android start and injection (see org.koin.core.Koin). */
package org.koin.android.ext.android

import android.app.Application
import android.content.ComponentCallbacks
import org.koin.core.Koin
import org.koin.core.instance.InstanceRequest
import org.koin.dsl.module.Module
import org.koin.dsl.module.ModuleDefinition

fun ComponentCallbacks.startKoin(application: Application, modules: List<Module>): Koin {
    val koin = Koin(application)
    Koin.start(koin)
    modules.forEach { it.declare(ModuleDefinition(koin)) }
    koin.instanceRegistry.createEagerInstances()
    return koin
}

/**
 * Unlike Koin, takes no name, scope or parameters; resolves by class alone.
 */
inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> =
    lazy { Koin.get().instanceRegistry.resolve<T>(InstanceRequest("", T::class, null, { emptyList() })) }
