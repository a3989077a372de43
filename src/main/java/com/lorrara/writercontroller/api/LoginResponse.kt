/*
 * Wraps token data inside a Response, so it inherits the result code and success check.
 */
package com.lorrara.writercontroller.api

import com.google.gson.annotations.Expose
import java.io.Serializable

data class LoginResponse(@Expose val data: TokenData) : Response(), Serializable
