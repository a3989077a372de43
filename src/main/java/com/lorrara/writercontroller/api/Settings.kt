/*
 * Holds the supported payment values as a list of integers.
 */
package com.lorrara.writercontroller.api

import java.io.Serializable

data class Settings(val supportPayments: List<Int>) : Serializable
