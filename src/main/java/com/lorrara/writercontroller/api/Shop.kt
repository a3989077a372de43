/*
 * Immutable, serializable record of one shop, its cafeteria ID and CardWriterInfo.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class Shop(
    val id:Int,
    val cafeteriaID: Int,
    val name:String,
    val alphabet:String,
    val cardWriterInfo: CardWriterInfo
):Serializable
