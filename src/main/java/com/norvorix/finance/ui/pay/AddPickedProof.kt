/*
 * Builds a ProofUpload from a picked file's fields and sends it through addProof, returning the
 * Proof the backend gives back.
 */
package com.norvorix.finance.ui.pay

import androidx.compose.runtime.MutableState
import com.norvorix.core.data.Backend
import com.norvorix.core.data.remote.Proof
import com.norvorix.core.data.remote.ProofUpload

/**
 * A name longer than 200 characters is cut to its first 200, while data is passed on unchanged.
 */
internal suspend fun Backend.addPickedProof(
    fy: String,
    name: String,
    data: String,
    sectionState: MutableState<String>,
): Proof = addProof(
    ProofUpload(
        fy,
        // A blank section defaults to "80C"
        sectionState.value.trim().ifEmpty { "80C" },
        name.take(200),
        data,
    )
)
