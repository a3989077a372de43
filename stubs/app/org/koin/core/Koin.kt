/*
 * Stand-in for Koin 1.x (org.koin), which no registry here serves: the small part of its
 * container that the app calls. A single is built once, on first request (or at start with
 * createOnStart); a factory is built on every request; types are looked up by class.
 */
package org.koin.core

import android.app.Application
import android.content.Context
import org.koin.core.instance.InstanceRequest
import kotlin.reflect.KClass

class Definition<T : Any>(val clazz: KClass<T>, val single: Boolean, val createOnStart: Boolean, val create: () -> T) {
    private var instance: T? = null

    @Synchronized
    fun get(): T = if (single) instance ?: create().also { instance = it } else create()
}

class InstanceRegistry {
    private val definitions = LinkedHashMap<KClass<*>, Definition<*>>()

    fun declare(definition: Definition<*>) {
        definitions[definition.clazz] = definition
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> resolve(request: InstanceRequest): T {
        val definition = definitions[request.clazz]
            ?: throw IllegalStateException("No definition found for type '${request.clazz.qualifiedName}'")
        return definition.get() as T
    }

    fun createEagerInstances() = definitions.values.filter { it.createOnStart }.forEach { it.get() }
}

class Koin(val application: Application) {
    val instanceRegistry = InstanceRegistry().apply {
        declare(Definition(Application::class, true, false) { application })
        declare(Definition(Context::class, true, false) { application })
    }

    companion object {
        /** The running container; a new start replaces the one before. */
        @Volatile
        private var current: Koin? = null

        fun get(): Koin = current ?: throw IllegalStateException("Koin has not been started")

        fun start(koin: Koin) {
            current = koin
        }
    }
}
