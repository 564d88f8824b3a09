/*
 * Deletes a proof through the session's api, then calls onChanged.
 */
package com.norvorix.finance.ui.pay

import com.norvorix.core.data.remote.Proof
import com.norvorix.finance.AppContainer

internal suspend fun deleteProofAndNotify(
    container: AppContainer, onChanged: () -> Unit, proof: Proof,
) {
    container.session.api { removeProof(proof) }
    // Skipped when the deletion throws.
    onChanged()
}
