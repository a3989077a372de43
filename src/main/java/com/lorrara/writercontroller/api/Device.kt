/*
 * Serializable device record with a mutable status and a local connection state.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class Device(
        val id: Int,
        val uuid: String,
        val name: String,
        val code: String?,
        val shopId: Int,
        var status: String,
        val romVersion: Long = 0,
        @Transient
        var bleStatus: Int = STATUS_DISCONNECTED
) : Serializable
