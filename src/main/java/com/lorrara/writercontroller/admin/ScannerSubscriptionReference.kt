/*
 * A hand-written mutable property reference to WriterPresenter.scannerSubscription. get and set
 * read and write that property on the receiver cast to WriterPresenter, and the name, owner and
 * signature describe its getter. A value that is not a Disposable makes set throw
 * ClassCastException.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.disposables.Disposable
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class ScannerSubscriptionReference(presenter: WriterPresenter) : MutablePropertyReference0(presenter) {
    override fun get():Any? {
        return (receiver as WriterPresenter).scannerSubscription
    }

    override fun set(`value`:Any?) {
        (receiver as WriterPresenter).scannerSubscription = value as Disposable?
    }

    override val name:String
        get() = "scannerSubscription"

    override fun getOwner():KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(WriterPresenter::class.java)
    }

    override fun getSignature():String {
        return "getScannerSubscription()Lio/reactivex/disposables/Disposable;"
    }
}
