package com.lorrara.writercontroller.common

import okhttp3.Interceptor
import okhttp3.Response

/** Marks each request with the client's identity and, once signed in, the user's access token. */
class ClientAuthInterceptor(private val prefHelper: PrefHelper) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().header("X-Client-Id", CLIENT_ID)
        if (prefHelper.isLogin()) {
            request.header("Authorization", "Bearer ${prefHelper.accessToken}")
        }
        return chain.proceed(request.build())
    }

    companion object {
        const val CLIENT_ID = "com.lorrara.writercontroller"
    }
}
