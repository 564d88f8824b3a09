package com.norvorix.finance.ui.pay

import android.content.Context
import android.net.Uri
import com.norvorix.core.device.Files

/**
 * 1048576 is 1024 × 1024, passed through to Files.read.
 */
internal fun readPickedBytes(context: Context, uri: Uri): ByteArray =
    Files.read(context, uri, 1048576)
