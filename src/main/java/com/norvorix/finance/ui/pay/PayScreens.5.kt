package com.norvorix.finance.ui.pay

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.data.remote.SlipLine
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.act
import com.norvorix.finance.AppContainer
import kotlinx.coroutines.CoroutineScope

/**
 * Reading value during composition subscribes the caller, so the buttons recompose when the flag
 * changes.
 */
private fun isPayslipBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun setPayslipBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

@Composable
private fun Lines(title: String, rows: List<SlipLine>, total: Long) {
    // Passes the card's receiver scope on so linesCardContent lays out inside the card.
    AppCard { linesCardContent(rows, title, total, this) }
}

@Composable
private fun LazyItemScope.payslipItem(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    c: AppContainer,
    runId: String,
    month: String,
    busy: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Both actions are disabled while a request is running.
        val enabled = !isPayslipBusy(busy)
        // The lambda captures the busy holder, not its value, so it needs no busy key and still
        // sees the current flag when clicked.
        val onDownload = remember(scope, snackbar, context, c, runId, month) {
            {
                downloadPayslip(scope, snackbar, busy, context, c, runId, month)
            }
        }
        // Both buttons take weight 1f, so they split the row width equally.
        Button(
            onClick = onDownload,
            modifier = Modifier.weight(1f).heightIn(min = 52.dp),
            enabled = enabled,
        ) {
            // The text label beside the icon already names the action, so the icon has no
            // description.
            Icon(Icons.Outlined.Description, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(if (isPayslipBusy(busy)) "Downloading…" else "Open PDF")
        }
        val enabled1 = !isPayslipBusy(busy)
        val onOpen = remember(scope, snackbar, context, c, runId, month) {
            {
                openPayslipPdf(scope, snackbar, busy, context, c, runId, month)
            }
        }
        OutlinedButton(
            onClick = onOpen,
            modifier = Modifier.weight(1f).heightIn(min = 52.dp),
            enabled = enabled1,
            content = payslipOutlinedButtonContent(),
        )
    }
}

private fun downloadPayslip(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    context: Context,
    c: AppContainer,
    runId: String,
    month: String,
) {
    // Both actions share one busy holder, so a request from either button affects both buttons.
    scope.act(snackbar, setBusy = { setPayslipBusy(busy, it) }, block = downloadPayslipBlock(context, c, runId, month))
}

private fun openPayslipPdf(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    busy: MutableState<Boolean>,
    context: Context,
    c: AppContainer,
    runId: String,
    month: String,
) {
    scope.act(snackbar, setBusy = { setPayslipBusy(busy, it) }, block = openPayslipPdfBlock(context, c, runId, month))
}
