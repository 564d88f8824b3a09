/*
 * Passes the proof's file name and the download's bytes to Files.saveToCache and returns its File;
 * the download's mime goes unused.
 */
package com.norvorix.finance.ui.pay

import android.content.Context
import com.norvorix.core.data.remote.FileDownload
import com.norvorix.core.data.remote.Proof
import com.norvorix.core.device.Files
import java.io.File

internal fun saveProofToCache(context: Context, proof: Proof, download: FileDownload): File =
    Files.saveToCache(context, proof.fileName, download.bytes)
