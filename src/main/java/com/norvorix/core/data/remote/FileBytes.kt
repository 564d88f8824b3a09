package com.norvorix.core.data.remote

import okhttp3.ResponseBody

/** Reads the whole body and closes it afterwards. */
internal fun ResponseBody.fileBytes(): ByteArray = use { it.bytes() }
