/*
 * Adds a ShopsData payload to the fields inherited from Response.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class ShopsResponse(
    val data:ShopsData
): Response(),Serializable
