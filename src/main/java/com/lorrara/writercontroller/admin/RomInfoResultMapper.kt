/*
 * Maps a successful Response to true; otherwise it throws IllegalStateException with its
 * resultDescription, so the stream ends in an error.
 */
package com.lorrara.writercontroller.admin

import com.lorrara.writercontroller.api.Response
import io.reactivex.functions.Function

internal object RomInfoResultMapper : Function<Response, Boolean> {
    override fun apply(response:Response):Boolean {
        if(!response.isSuccess) {
            throw IllegalStateException(
                response.resultDescription
            )
        }
        return true
    }
}
