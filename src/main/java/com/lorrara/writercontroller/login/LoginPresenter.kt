/*
 * Runs the sign-in request and stores or clears the login state. createSignInObservable calls the
 * API and maps the response to true after saving the username and tokens. If the response reports
 * failure, it clears the stored login and throws with the server's description. signIn runs this
 * on the IO scheduler, delivers the result on the main thread and reports it back to the
 * controller. destroy disposes the requests it holds.
 */
package com.lorrara.writercontroller.login

import androidx.annotation.VisibleForTesting
import com.lorrara.writercontroller.api.Api
import com.lorrara.writercontroller.api.LoginRequest
import com.lorrara.writercontroller.common.PrefHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class LoginPresenter : KoinComponent {

    private val api: Api by inject()
    private val prefHelper: PrefHelper by inject()
    private val compositeSubscription: CompositeDisposable by inject()

    @VisibleForTesting
    fun createSignInObservable(username: String, password: String): Observable<Boolean> {
        return api.login(LoginRequest(username, password))
                .map {
                    when {
                        !it.isSuccess -> {
                            prefHelper.logout()
                            // Throwing inside map makes the stream end with onError, so the
                            // server's description reaches onLoginError in signIn.
                            throw IllegalStateException(it.resultDescription)
                        }
                        else -> {
                            prefHelper.login(username, it.data.accessToken, it.data.refreshToken)
                            true
                        }
                    }
                }
    }

    fun signIn(controller: LoginController, username: String, password: String) {
        // Empty input returns without calling back, so the controller gets neither success nor
        // error.
        if (username.isEmpty() || password.isEmpty()) {
            return
        }
        compositeSubscription.add(
                createSignInObservable(username, password)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    controller.onLoginSuccess()
                                },
                                {
                                    controller.onLoginError(it.message)
                                }))
    }

    fun destroy() {
        // A disposed CompositeDisposable also disposes anything added afterwards, so signIn calls
        // made after this deliver no result.
        compositeSubscription.dispose()
    }
}
