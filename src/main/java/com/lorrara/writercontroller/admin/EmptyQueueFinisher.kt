/*
 * Reports an empty run by calling onFinished with zero successes out of zero devices; the scope
 * goes unused.
 */
package com.lorrara.writercontroller.admin

import kotlinx.coroutines.CoroutineScope

internal class EmptyQueueFinisher(private val onFinished: (Int, Int) -> Unit) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope:CoroutineScope) {
        onFinished(
            0,
            0
        )
    }
}
