/*
 * Lists packet strings; building it without arguments gives an empty list.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class MenuData(val packets: List<String> = emptyList()) : Serializable
