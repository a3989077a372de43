/*
 * Request body holding a writer's uuid, sent by both bindWriter and unbind.
 */
package com.lorrara.writercontroller.api

data class BindWriterRequest(
        val uuid: String
)
