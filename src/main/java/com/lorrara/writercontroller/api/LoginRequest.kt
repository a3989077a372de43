/*
 * Login credentials with client fields; every field except username and password has a default, so
 * callers need pass only those two.
 */
package com.lorrara.writercontroller.api

data class LoginRequest(val username: String,
                        val password: String,
                        val clientID: String = "YOUR_CLIENT_ID",
                        val clientSecret: String = "YOUR_CLIENT_SECRET",
                        val responseType: String = "token",
                        val grantType: String = "implicit",
                        val type: Int = 2)
