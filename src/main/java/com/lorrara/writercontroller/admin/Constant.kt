/*
 * Compile-time constants for writer names: two name prefixes and a suffix length.
 */
package com.lorrara.writercontroller.admin

internal object Constant {
    const val WRITER_ID_SUFFIX_LENGTH = 5
    const val WRITER_NAME_PREFIX = "dm"
    const val WRITER_NAME_PREFIX_V2 = "dmV2"
}
