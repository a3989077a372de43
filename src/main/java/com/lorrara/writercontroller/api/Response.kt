/*
 * Base reply type: a result code and description, both empty strings by default, plus named code
 * constants that callers can compare against.
 */
package com.lorrara.writercontroller.api

import com.google.gson.annotations.Expose

open class Response {
    @Expose open val resultCode: String = ""
    @Expose open val resultDescription: String = ""

    /**
     * True only for an exact "OK"; the empty default or "BAD_REQ" gives false.
     */
    val isSuccess get() = resultCode == CODE_OK

    companion object {
        const val CODE_OK = "OK"
        const val CODE_BAD_REQUEST = "BAD_REQ"
        const val CODE_USER_ERROR = "USER_ERR"
        const val CODE_INTER_ERROR = "INTER_ERR"
        const val CODE_DUPLICATE_DEVICE = "DUPLICATE_DEVICE"
        const val CODE_INVENTORY_INSUFFICIENT = "INVENTORY_INSUFFICIENT"
        const val CODE_USR_PAYING = "USR_PAYING"
    }
}
