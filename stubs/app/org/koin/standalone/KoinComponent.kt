/* Stand-in for Koin 1.x's KoinComponent (see org.koin.core.Koin). */
package org.koin.standalone

import org.koin.core.Koin
import org.koin.core.instance.InstanceRequest

interface KoinComponent {
    fun getKoin(): Koin = Koin.get()
}

/**
 * Unlike Koin, takes no name or parameters.
 */
inline fun <reified T : Any> KoinComponent.get(): T =
    getKoin().instanceRegistry.resolve(InstanceRequest("", T::class, null, { emptyList() }))

inline fun <reified T : Any> KoinComponent.inject(): Lazy<T> = lazy { get<T>() }
