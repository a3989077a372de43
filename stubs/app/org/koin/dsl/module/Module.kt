/* Stand-in for Koin 1.x's module DSL (see org.koin.core.Koin). */
package org.koin.dsl.module

import org.koin.core.Definition
import org.koin.core.Koin
import org.koin.core.instance.InstanceRequest

class Module(val declare: ModuleDefinition.() -> Unit)

fun module(definition: ModuleDefinition.() -> Unit) = Module(definition)

class ModuleDefinition(val koin: Koin) {
    /**
     * Unlike Koin's single, no name; a type declared twice keeps the later definition.
     */
    inline fun <reified T : Any> single(createOnStart: Boolean = false, noinline definition: () -> T) =
        koin.instanceRegistry.declare(Definition(T::class, true, createOnStart, definition))

    inline fun <reified T : Any> factory(noinline definition: () -> T) =
        koin.instanceRegistry.declare(Definition(T::class, false, false, definition))

    inline fun <reified T : Any> get(): T =
        koin.instanceRegistry.resolve(InstanceRequest("", T::class, null, { emptyList() }))
}
