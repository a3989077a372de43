/* Stand-in for Koin 1.x's Android definitions (see org.koin.core.Koin). */
package org.koin.android.ext.koin

import android.app.Application
import android.content.Context
import org.koin.dsl.module.ModuleDefinition

fun ModuleDefinition.androidContext(): Context = koin.application

fun ModuleDefinition.androidApplication(): Application = koin.application
