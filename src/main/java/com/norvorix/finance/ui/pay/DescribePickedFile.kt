/*
 * Hands the picked uri to Files.describe and returns its pair unchanged.
 */
package com.norvorix.finance.ui.pay

import android.content.Context
import android.net.Uri
import com.norvorix.core.device.Files

internal fun describePickedFile(context: Context, uri: Uri): Pair<String, Long> =
    Files.describe(context, uri)
