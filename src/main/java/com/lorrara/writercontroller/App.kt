/*
 * Starts Koin and Timber debug logging at launch, and passes token-expiry events on to a listener
 * registered later.
 */
package com.lorrara.writercontroller

import android.app.Application
import com.lorrara.writercontroller.common.TokenExpireListener
import com.lorrara.writercontroller.di.appModules
import org.koin.android.ext.android.startKoin
import timber.log.Timber

class App : Application(), TokenExpireListener {
  lateinit var tokenExpireListener: TokenExpireListener

  override fun onCreate() {
    super.onCreate()
    startKoin(this, listOf(appModules))
    Timber.plant(Timber.DebugTree())
  }

  override fun onTokenExpired() {
    // An expiry that arrives before any listener is registered is dropped instead of throwing
    // UninitializedPropertyAccessException.
    if (::tokenExpireListener.isInitialized) {
      tokenExpireListener.onTokenExpired()
    }
  }
}
