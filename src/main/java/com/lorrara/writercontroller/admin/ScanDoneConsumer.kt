/*
 * Accepts the Unit value and does nothing with it.
 */
package com.lorrara.writercontroller.admin

import io.reactivex.functions.Consumer

internal object ScanDoneConsumer : Consumer<Unit> {
    override fun accept(unit:Unit) {
    }
}
