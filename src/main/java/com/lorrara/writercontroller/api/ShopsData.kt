/*
 * Pairs a Cafeteria with its shops; the shops list may be null.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class ShopsData(
    val cafeteria: Cafeteria,
    val shops:List<Shop>?
):Serializable
