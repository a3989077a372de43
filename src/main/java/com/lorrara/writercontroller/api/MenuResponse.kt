/*
 * Pairs menu data with the result code and success check of Response.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class MenuResponse(val data: MenuData) : Response(), Serializable
