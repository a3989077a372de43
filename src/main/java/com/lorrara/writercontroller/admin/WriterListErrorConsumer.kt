/*
 * Passes the error's message to controller.refreshError; a null throwable fails at the !!
 * assertion.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer

internal class WriterListErrorConsumer(private val controller: WriterListController) : Consumer<Throwable?> {
    override fun accept(e:Throwable?) {
        controller.refreshError(
            e!!.message
        )
    }
}
