/*
 * Holds a code string and a uuid; unlike its neighbours, it is not Serializable.
 */
package com.lorrara.writercontroller.api

data class ShowQrCode(val code:String,val uuid:String)
