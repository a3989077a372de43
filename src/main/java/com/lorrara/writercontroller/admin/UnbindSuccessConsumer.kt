/*
 * Calls onUnBindSuccess for any success value; with a null controller it does nothing.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer

internal class UnbindSuccessConsumer(private val controller: WriterListController?) : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        controller?.onUnBindSuccess()
    }
}
