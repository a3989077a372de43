/*
 * Serializable cafeteria record with an id, a name and settings that may be null.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class Cafeteria(
        val id: Int,
        val name: String,
        val settings: Settings?
) : Serializable
