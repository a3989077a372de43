/*
 * Pairs a list of uuids with one rom version number.
 */
package com.lorrara.writercontroller.api

data class RomUpdateRequest(val uuids: List<String>, val romVersion: Long)
