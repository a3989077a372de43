/*
 * Login screen: when the view is created it shows the menu and ties the sign-in button's enabled
 * state to the text of both fields. It then sends throttled button clicks to the presenter along
 * with the current username and password. The presenter answers through onLoginSuccess or
 * onLoginError, which show a toast and, on success, notify the Home activity. Both subscriptions
 * live in an injected CompositeDisposable, which is disposed in onDestroy after the presenter is
 * destroyed.
 */
package com.lorrara.writercontroller.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.textChanges
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.common.BaseController
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import kotlinx.android.synthetic.main.controller_login.*
import org.koin.standalone.inject
import timber.log.Timber
import java.util.concurrent.TimeUnit

class LoginController : BaseController() {

    private val presenter: LoginPresenter by inject()
    private val compositeDisposable: CompositeDisposable by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        return inflater.inflate(R.layout.controller_login, container, false)
    }

    override fun onViewCreated(view: View) {
        (activity as Home).showMenu(view.context.getString(R.string.app_name))

        // Sign-in is enabled only while both fields are non-empty
        val usernameChanges = username.textChanges().skipInitialValue()
        // combineLatest waits for one item from each stream, and skipInitialValue drops the
        // initial emissions, so the two setText("") calls below are what give it its first values
        // and leave the button disabled.
        val passwordChanges = password.textChanges().skipInitialValue()
        compositeDisposable.add(Observable.combineLatest<CharSequence, CharSequence, Boolean>(
            usernameChanges, passwordChanges,
            BiFunction { usernameText: CharSequence, passwordText: CharSequence -> usernameText.isNotEmpty() && passwordText.isNotEmpty() }
        ).subscribe({ signIn.isEnabled = it }))
        username.setText("")
        password.setText("")

        // throttleFirst drops further taps for 200 ms after one passes, so a double tap sends a
        // single sign-in request.
        compositeDisposable.add(signIn.clicks().throttleFirst(200L, TimeUnit.MILLISECONDS).subscribe(
            {
                presenter.signIn(this@LoginController, username.text.toString(), password.text.toString())
            },
            {
                Timber.d("$it")
            }
        ))
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.destroy()
        compositeDisposable.dispose()
    }

    /**
     * The presenter observes on the main thread, so this callback can touch the UI directly.
     */
    fun onLoginSuccess() {
        activity?.apply {
            Toast.makeText(this, getString(R.string.I_LOGIN_SUCCESS), Toast.LENGTH_LONG).show()
            (this as Home).onLoginSuccess()
        }
    }

    fun onLoginError(message: String?) {
        activity?.apply { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }
}
