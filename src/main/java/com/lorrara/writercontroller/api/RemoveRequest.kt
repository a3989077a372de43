/*
 * Names a single item to remove by its uuid string.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class RemoveRequest(val uuid: String) : Serializable
