/*
 * Pairs a restaurant ID with a hardware version string.
 */
package com.lorrara.writercontroller.api

data class UpdateHardwareVersionRequest(val restaurantID:Int,val hardwareVersion:String)
