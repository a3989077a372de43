/*
 * Fetches shops from Api on an IO thread and delivers them to ShopListController on the Android
 * main thread. prepareQueryShopsObservable unwraps each response. A result that is not successful
 * becomes an error whose message is resultDescription, and that message reaches onQueryShopsError.
 * Each subscription goes into an injected CompositeDisposable, so destroy cancels any request
 * still in flight.
 */
package com.lorrara.writercontroller.admin

import android.annotation.SuppressLint
import androidx.annotation.VisibleForTesting
import com.lorrara.writercontroller.api.Api
import com.lorrara.writercontroller.api.Shop
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class ShopListPresenter: KoinComponent {

    private val api by inject<Api>()
    private val compositeDisposable by inject<CompositeDisposable>()

    @VisibleForTesting
    fun prepareQueryShopsObservable(): Observable<List<Shop>> {
        return api.queryShops().map {
            if (it.isSuccess) {
                it.data.shops ?: emptyList()
            } else {
                // Throwing inside map makes RxJava end the stream with onError, which queryShops
                // routes to the controller's error callback.
                throw IllegalStateException(it.resultDescription)
            }
        }
    }

    @SuppressLint("CheckResult")
    fun queryShops(controller: ShopListController) {
        compositeDisposable.add(prepareQueryShopsObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                { controller.onQueryShopsSuccess(it) },
                { controller.onQueryShopsError(it.message) }
        ))
    }

    fun destroy() {
        compositeDisposable.dispose()
    }
}
