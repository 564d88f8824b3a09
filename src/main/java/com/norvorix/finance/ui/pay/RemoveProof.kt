/*
 * Deletes a proof on the backend using only its id.
 */
package com.norvorix.finance.ui.pay

import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.Proof

internal suspend fun Backend.removeProof(proof: Proof) {
    deleteProof(proof.id)
}
