/*
 * Shows a screen that binds or unbinds the device identified by code to shopId. A tap on either
 * button hides both buttons, shows the progress bar and passes the request to BindDevicePresenter.
 * The presenter later calls onBindSuccess/onBindError or onUnBindSuccess/onUnBindError on the main
 * thread, and those methods restore the views and show a toast. Only bind outcomes are passed on
 * to the optional callback. On destroy the presenter's subscriptions are disposed and the Home
 * activity's back-bar title is changed back.
 */
package com.lorrara.writercontroller.init

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.lorrara.common.Callback
import com.lorrara.writercontroller.Home
import com.lorrara.writercontroller.R
import com.lorrara.writercontroller.common.BaseController

import org.koin.standalone.inject

/**
 * The defaults (shopId 0, code null, no callback) give a screen whose buttons do nothing, because
 * both click handlers require a non-null code.
 */
internal class BindDeviceController(private val shopId: Int = 0, private val code: String? = null, private val callback: Callback<Void>? = null) : BaseController() {

    /**
     * Resolved lazily through Koin on first use, which happens in a click handler or in onDestroy.
     */
    private val bindDevicePresenter by inject<BindDevicePresenter>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        return inflater.inflate(R.layout.controller_bind, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        setHasOptionsMenu(true)
        containerView.findViewById<AppCompatTextView>(R.id.deviceId).text = code
        containerView.findViewById<AppCompatButton>(R.id.submit).setOnClickListener {
            // Inside apply, this is the non-null code string, so it is passed as the code argument
            // below.
            code?.apply {
                containerView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                // Both buttons are hidden while a request is in flight, so a second bind or unbind
                // cannot be started until a result arrives.
                containerView.findViewById<AppCompatButton>(R.id.submit).visibility = View.INVISIBLE
                containerView.findViewById<AppCompatButton>(R.id.unBind).visibility = View.INVISIBLE
                bindDevicePresenter.bind(this@BindDeviceController, shopId, this)
            }
        }
        containerView.findViewById<AppCompatButton>(R.id.unBind).setOnClickListener {
            code?.apply {
                containerView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                containerView.findViewById<AppCompatButton>(R.id.submit).visibility = View.INVISIBLE
                containerView.findViewById<AppCompatButton>(R.id.unBind).visibility = View.INVISIBLE
                bindDevicePresenter.unbind(this@BindDeviceController, shopId, this)
            }
        }
        (activity as Home).showBackup("绑定写卡器")
    }

    /**
     * The toolbar home arrow pops this controller and consumes the event; any other item goes to
     * the base implementation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                router.popCurrentController()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Disposing here drops pending requests, so no result callback touches this controller's views
     * after it is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        bindDevicePresenter.destroy()
        (activity as Home).showBackup("写卡器列表")
    }

    /**
     * The submit button stays hidden after success, so the same code cannot be bound twice from
     * this screen.
     */
    fun onBindSuccess() {
        containerView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        containerView.findViewById<AppCompatButton>(R.id.submit).visibility = View.INVISIBLE
        activity?.apply {
            Toast.makeText(this, "绑定成功,正在初始化设备", Toast.LENGTH_LONG).show()
        }
        // Success carries no value, so the Callback<Void> receives null.
        callback?.onSuccess(null)
    }

    fun onBindError(message: String?) {
        containerView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        // Only submit is shown again; unBind keeps the visibility set when the request started.
        containerView.findViewById<AppCompatButton>(R.id.submit).visibility = View.VISIBLE
        activity?.apply {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
        // message may be null, for example when the throwable had no message, and it is passed
        // unchanged into the toast and the Error.
        callback?.onFailed(com.lorrara.common.Error(message))
    }

    fun onUnBindSuccess() {
        containerView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        containerView.findViewById<AppCompatButton>(R.id.unBind).visibility = View.INVISIBLE
        activity?.apply {
            Toast.makeText(this, "解绑成功", Toast.LENGTH_LONG).show()
        }
    }

    fun onUnBindError(message: String?) {
        containerView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
        containerView.findViewById<AppCompatButton>(R.id.unBind).visibility = View.VISIBLE
        activity?.apply {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }
}
