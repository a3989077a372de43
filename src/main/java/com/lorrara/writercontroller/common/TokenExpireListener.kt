package com.lorrara.writercontroller.common

/** Hears that the server no longer accepts the signed-in user's access token. */
interface TokenExpireListener {
    fun onTokenExpired()
}
