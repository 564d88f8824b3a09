package com.norvorix.finance.ui.pay

import android.content.Context
import android.net.Uri
import com.norvorix.core.device.Files

/**
 * Files.read refuses a file over MAX_PROOF_BYTES.
 */
internal fun readPickedBytes(context: Context, uri: Uri): ByteArray =
    Files.read(context, uri, MAX_PROOF_BYTES)
