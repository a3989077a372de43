/*
 * Checks that a builder call got either a literal value or a usable resource ID, and fails fast
 * otherwise.
 */
@file:JvmName("MaterialDialogKt")

package com.afollestad.materialdialogs

/** Throws if neither a literal value nor a non-zero resource ID was given. */
fun assertOneSet(
  method: String,
  literal: Any?,
  resourceId: Int?
) {
  if ((resourceId == null || resourceId == 0) && literal == null) {
    throw IllegalArgumentException("$method: You must specify a resource ID or literal value")
  }
}
