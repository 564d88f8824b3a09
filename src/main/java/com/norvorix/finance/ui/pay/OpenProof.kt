package com.norvorix.finance.ui.pay

import android.content.Context
import com.norvorix.core.data.remote.Proof
import com.norvorix.core.device.Files
import com.norvorix.finance.AppContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openProof(container: AppContainer, context: Context, proof: Proof) {
    val download = container.session.api { proof(proof.id, proof.fileName) }
    // Only the cache write is moved to Dispatchers.IO; the download and the open or share calls
    // stay on the caller's dispatcher.
    val cached = withContext(Dispatchers.IO) { saveProofToCache(context, proof, download) }
    // Falls back to a share sheet when no app can open the file directly
    if (!Files.open(context, cached, download.mime))
        Files.share(context, cached, download.mime, "Open proof")
}
