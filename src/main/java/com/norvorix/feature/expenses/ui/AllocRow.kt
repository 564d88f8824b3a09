package com.norvorix.feature.expenses.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// One mutable allocation row, backed by snapshot state.
internal class AllocRow(cc: String?, percent: String) {
    var cc: String? by mutableStateOf(cc)
    /**
     * Stored as raw text, so it may be empty or non-numeric.
     */
    var percent: String by mutableStateOf(percent)
}
