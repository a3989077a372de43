/*
 * One device entry: uuid, numeric version and status text.
 */
package com.lorrara.writercontroller.api

data class UpdateStatus(val uuid:String,val version:Long,val status:String)
