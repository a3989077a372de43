/*
 * Defines two groups of device states: string statuses and integer connection states numbered 0 to
 * 3.
 */
package com.lorrara.writercontroller.api

const val STATUS_NORMAL = "normal"
const val STATUS_FAILED = "failed"

const val STATUS_DISCONNECTED = 0
const val STATUS_CONNECTING = 1
const val STATUS_SUCCESS = 2
const val STATUS_ERROR = 3
