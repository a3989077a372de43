/*
 * Logs a ROM update check error at debug level without rethrowing it.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer

import timber.log.Timber

internal object RomUpdateErrorLogger : Consumer<Throwable> {
  override fun accept(e: Throwable) {
    Timber.d("check rom update error -> $e")
  }
}
