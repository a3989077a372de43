/*
 * Response subclass whose data field holds the device list returned by queryWriters and queryTvs.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class DeviceResponse(
        val data: DeviceData
) : Response(), Serializable
