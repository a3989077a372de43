/*
 * Sends bind and unbind requests for a device code through the injected Api and reports each
 * outcome to the BindDeviceController that asked. Each request maps the response to true, or
 * throws when it reports failure, so a server-side failure and a transport error both reach the
 * controller's error method. The work runs on the IO scheduler, and results are delivered on the
 * Android main thread. All subscriptions are kept in one CompositeDisposable, which destroy()
 * disposes.
 */
package com.lorrara.writercontroller.init

import androidx.annotation.VisibleForTesting

import com.lorrara.writercontroller.api.Api
import com.lorrara.writercontroller.api.BindWriterRequest

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

internal class BindDevicePresenter : KoinComponent {

    private val api by inject<Api>()
    private val compositeDisposable by inject<CompositeDisposable>()

    @VisibleForTesting
    fun createBindObservable(shopId: Int, code: String): Observable<Boolean> {
        // If isSuccess is false with resultDescription "x", the thrown exception ends the stream
        // and bind() calls onBindError("x").
        return api.bindWriter(shopId, BindWriterRequest(code)).map {
            if (!it.isSuccess) {
                throw IllegalStateException(it.resultDescription)
            } else {
                true
            }
        }
    }

    @VisibleForTesting
    fun createUnBindObservable(shopId: Int, code: String): Observable<Boolean> {
        return api.unbind(shopId, BindWriterRequest(code)).map {
            if (!it.isSuccess) {
                throw IllegalStateException(it.resultDescription)
            } else {
                true
            }
        }
    }

    fun bind(controller: BindDeviceController, shopId: Int, code: String) {
        compositeDisposable.add(createBindObservable(shopId, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    controller.onBindSuccess()
                }, {
                    controller.onBindError(it.message)
                })
        )
    }

    fun unbind(controller: BindDeviceController, shopId: Int, code: String) {
        // Same pipeline as bind(), except that results go to the unbind callbacks and never reach
        // the controller's callback.
        compositeDisposable.add(createUnBindObservable(shopId, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    controller.onUnBindSuccess()
                }, {
                    controller.onUnBindError(it.message)
                })
        )
    }

    /**
     * Cancels every request still running, so none of the controller methods above is called
     * afterwards.
     */
    fun destroy() {
        compositeDisposable.dispose()
    }
}
