/*
 * Reads a whole response body into memory; use closes the body even when reading fails.
 */
package com.norvorix.feature.expenses.data

import okhttp3.ResponseBody

internal fun ResponseBody.fileBytes(): ByteArray = use { it.bytes() }
