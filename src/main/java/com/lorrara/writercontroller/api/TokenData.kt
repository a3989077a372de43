/*
 * Access and refresh tokens with Long expiries; @Expose keeps them when Gson serializes only
 * exposed fields.
 */
package com.lorrara.writercontroller.api

import com.google.gson.annotations.Expose
import java.io.Serializable

data class TokenData(
    @Expose val accessToken:String,
    @Expose val accessTokenExpire:Long,
    @Expose val refreshToken:String,
    @Expose val refreshTokenExpire:Long):Serializable
