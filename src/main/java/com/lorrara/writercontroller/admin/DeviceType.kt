/*
 * One entry of the device-type list: the id DeviceTypeListAdapter branches on, its name and icon.
 */
package com.lorrara.writercontroller.admin

import android.graphics.drawable.Drawable

data class DeviceType(val id: Int, val name: String, val drawable: Drawable?)
