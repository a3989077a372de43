package com.lorrara.writercontroller.common

import android.view.View
import com.bluelinelabs.conductor.Controller
import kotlinx.android.extensions.LayoutContainer
import org.koin.standalone.KoinComponent

/**
 * The screen every controller extends: its own view is the LayoutContainer's view, and
 * onViewCreated runs each time that view has been created, whatever a subclass does in onAttach.
 */
abstract class BaseController : Controller(), KoinComponent, LayoutContainer {

    override val containerView: View
        get() = view!!

    init {
        addLifecycleListener(object : LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) {
                onViewCreated(view)
            }
        })
    }

    open fun onViewCreated(view: View) {
    }
}
