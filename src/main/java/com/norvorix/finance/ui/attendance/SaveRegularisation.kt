/*
 * Submits a date's regularisation through the session's backend and then reports completion.
 */
package com.norvorix.finance.ui.attendance

import androidx.compose.runtime.MutableState
import com.norvorix.finance.AppContainer

suspend fun AppContainer.saveRegularisation(
    onDone: (Boolean) -> Unit,
    date: String,
    inTime: MutableState<String>,
    outTime: MutableState<String>,
    mode: MutableState<String>,
    reason: MutableState<String>,
) {
    session.api { sendRegularisation(date, inTime, outTime, mode, reason) }
    // Runs only once session.api returns; this code never passes false.
    onDone(true)
}
