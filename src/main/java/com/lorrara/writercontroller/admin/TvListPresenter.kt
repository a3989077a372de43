/*
 * Admin-side presenter that runs the cafeteria, TV-binding, TV-listing and TV-removal requests
 * through the injected Api. Each public method wraps an Rx chain: the request runs on the IO
 * scheduler, and the result or error is handed to the caller's callbacks on the Android main
 * thread. A response whose isSuccess is false is turned into an IllegalStateException, so the
 * caller's onError receives its resultDescription as the message. All subscriptions are kept in
 * one CompositeDisposable, which destroy empties. queryCafeteria saves the cafeteria id in
 * PrefHelper, and bindTv later reads it from there, so binding depends on a cafeteria query having
 * succeeded first.
 */
package com.lorrara.writercontroller.admin

import androidx.annotation.VisibleForTesting
import com.lorrara.writercontroller.api.Api
import com.lorrara.writercontroller.api.BindTvRequest
import com.lorrara.writercontroller.api.Cafeteria
import com.lorrara.writercontroller.api.Device
import com.lorrara.writercontroller.api.RemoveRequest
import com.lorrara.writercontroller.api.ShowQrCode
import com.lorrara.writercontroller.common.PrefHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.koin.standalone.inject
import timber.log.Timber

/**
 * Device type sent both when binding and when listing TVs, so the list returned by queryTvs holds
 * the same kind of TV that bindTv registers.
 */
const val TV_TYPE_DISPLAY = "showTV"
const val TV_TYPE_CALL = "callTV"

class TvListPresenter : KoinComponent {
    private val api: Api by inject()
    /**
     * Holds every request started here so that destroy can cancel whichever ones have not
     * finished.
     */
    private val compositeDisposable: CompositeDisposable by inject()

    /**
     * Exposed for tests so they can subscribe to the bare chain without the thread switches that
     * the public methods add.
     */
    @VisibleForTesting
    fun prepareQueryShopsObservable(): Observable<Cafeteria> {
        return api.queryShops()
                .map {
                    when (it.isSuccess) {
                        true -> it.data.cafeteria
                        false -> throw IllegalStateException(it.resultDescription)
                    }
                }
    }

    @VisibleForTesting
    fun prepareBindTvObservable(showQrCode: ShowQrCode): Observable<Unit> {
        // Read when the observable is built, not when it is subscribed. This is the id stored by
        // queryCafeteria; if that query has not yet succeeded, whatever PrefHelper returns is sent
        // instead.
        val cafeteriaId = get<PrefHelper>().getCafeteriaId()
        return api.bindTv(BindTvRequest(cafeteriaId, TV_TYPE_DISPLAY, code = showQrCode.code, uuid = showQrCode.uuid))
                .map {
                    when (it.isSuccess) {
                        true -> Unit
                        false -> throw IllegalStateException(it.resultDescription)
                    }
                }
    }

    @VisibleForTesting
    fun prepareQueryTvsObservable(cafeteria: Cafeteria): Observable<List<Device>> {
        // Takes the id from the passed cafeteria rather than from PrefHelper, so listing does not
        // depend on the stored value.
        return api.queryTvs(cafeteria.id, TV_TYPE_DISPLAY)
                .map {
                    when (it.isSuccess) {
                        true -> it.data.devices
                        false -> throw IllegalStateException(it.resultDescription)
                    }
                }
    }

    /**
     * 查询餐厅
     */
    fun queryCafeteria(onSuccess: (Cafeteria) -> Unit, onError: (message: String?) -> Unit) {
        compositeDisposable.add(
                prepareQueryShopsObservable()
                        .map {
                            // also hands the same cafeteria downstream after saving its id.
                            // Because subscribeOn covers the whole upstream, this write runs on
                            // the IO thread.
                            it.also { get<PrefHelper>().setCafeteriaId(it.id) }
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { cafeteria -> onSuccess(cafeteria) },
                                {
                                    // The message may be null when the thrown error carries none,
                                    // which is why the callback accepts String?.
                                    onError(it.message)
                                    Timber.d("query cafeteria error > ${it.message}")
                                }
                        )
        )
    }

    /**
     * 绑定显示TV
     */
    fun bindTv(showQrCode: ShowQrCode, onSuccess: () -> Unit, onError: (String?) -> Unit) {

        // Success carries no data. The callback only signals that the server accepted the code and
        // uuid from the scanned QR payload.
        compositeDisposable.add(
                prepareBindTvObservable(showQrCode)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { onSuccess() },
                                {
                                    Timber.d("bind tv error > ${it.message}")
                                    onError(it.message)
                                }
                        )
        )
    }

    /**
     * 查询TV
     */
    fun queryTvs(cafeteria: Cafeteria, onSuccess: (List<Device>) -> Unit, onError: (String?) -> Unit) {
        compositeDisposable.add(
                prepareQueryTvsObservable(cafeteria)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { devices -> onSuccess(devices) },
                                {
                                    onError(it.message)
                                    Timber.d("bind tv error > ${it.message}")
                                }
                        )
        )
    }

    /**
     * The uuid is handed back to onSuccess so the caller can tell which device was removed. The
     * response is checked with the same isSuccess rule as the other requests.
     */
    fun deleteTv(uuid: String,onSuccess: (uuid: String) -> Unit, onError: (String?) -> Unit) {
        compositeDisposable.add(
                api.delete(RemoveRequest(uuid))
                        .map {
                            when(it.isSuccess){
                                true -> Unit
                                false -> throw IllegalStateException(it.resultDescription)
                            }
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { onSuccess(uuid) },
                                {
                                    onError(it.message)
                                    Timber.d("delete tv error > ${it.message}")
                                }
                        )
        )
    }

    /**
     * Call this when the screen goes away, so that callbacks from unfinished requests do not reach
     * a view that no longer exists.
     */
    fun destroy() {
        // clear() cancels the requests under way and still takes later ones, so the query, bind
        // and delete methods work again when the screen's view comes back.
        compositeDisposable.clear()
    }
}
