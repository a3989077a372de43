package com.lorrara.writercontroller.common

import okhttp3.Interceptor
import okhttp3.Response

/** Tells the listener when the server answers a signed-in user's request with HTTP 401. */
class TokenInterceptor(
    private val prefHelper: PrefHelper,
    private val listener: TokenExpireListener
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code() == 401 && prefHelper.isLogin()) {
            listener.onTokenExpired()
        }
        return response
    }
}
