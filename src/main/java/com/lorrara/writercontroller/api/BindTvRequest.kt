/*
 * Request body for bindTv that ties a screen's code and uuid to a cafeteria.
 */
package com.lorrara.writercontroller.api

data class BindTvRequest(
        val cafeteriaID: Int,
        val type: String,
        val code: String,
        val uuid: String
)
