/*
 * Groups UpdateStatus entries under devices; the list is mutable after construction.
 */
package com.lorrara.writercontroller.api

data class StatusRequest(val devices:MutableList<UpdateStatus>)
