package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer

internal class WriterPresenterQueryWritersClosure3 constructor(    private val controller:WriterListController) : Consumer<Throwable?> {
            override fun accept(e:Throwable?) {
                controller.refreshError(
                    e!!.message
                )
            }
        }
