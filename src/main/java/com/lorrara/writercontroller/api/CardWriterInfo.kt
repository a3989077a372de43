/*
 * Serializable card writer summary with a count, the latest ROM version and an optional hardware
 * version.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class CardWriterInfo(
        val count: Int,
        val latestROMVersion: Int,
        val hardwareVersion: String?
) : Serializable
