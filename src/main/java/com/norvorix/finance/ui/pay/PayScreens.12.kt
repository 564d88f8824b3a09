package com.norvorix.finance.ui.pay

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norvorix.core.data.remote.Declaration
import com.norvorix.core.data.remote.Proof
import com.norvorix.core.ui.common.AppCard
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.Tone
import com.norvorix.core.ui.common.act
import com.norvorix.finance.AppContainer
import kotlinx.coroutines.CoroutineScope

/** Proofs section content: uploaded files, plus upload controls while the declaration is unverified. */
@Composable private fun ColumnScope.proofsSectionContent(
    d: Declaration, section: MutableState<String>,
    picker: ManagedActivityResultLauncher<Array<String>, *>,
    scope: CoroutineScope, snackbar: SnackbarHostState,
    c: AppContainer, context: Context,
    confirmDelete: MutableState<Proof?>,
    busy: MutableState<Boolean>, error: MutableState<String?>,
) {
    // Existing proofs: open or remove.
    d.proofs.forEach { p ->
        AppCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the label the leftover width so the delete icon stays in the
                // row.
                TextButton(
                    onClick = { scope.act(snackbar) { openProof(c, context, p) } },
                    modifier = Modifier.weight(1f),
                ) {
                    // Size rounds up to whole KB: 1 byte shows 1 KB, 1024 shows 1 KB, 1025 shows 2
                    // KB; an empty file shows 0 KB.
                    Text(
                        "${p.section} · ${p.fileName} (${(p.bytes + 1023) / 1024} KB)",
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Removal is offered only while the declaration is unverified.
                if (!d.verified) {
                    // Only stages the proof in confirmDelete; nothing is removed until that state
                    // is acted on.
                    IconButton(onClick = { confirmDelete.value = p }) {
                        Icon(Icons.Outlined.Delete,
                            contentDescription = "Remove ${p.fileName}")
                    }
                }
            }
        }
    }
    if (!d.verified) {
        // The note is cut to 40 characters, so a longer paste is truncated rather than rejected.
        OutlinedTextField(
            value = section.value,
            onValueChange = { section.value = it.take(40) },
            label = { Text("Section note") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The MIME list matches the hint below; the button is disabled while busy so a second pick
        // can't start during an upload.
        OutlinedButton(
            onClick = { picker.launch(arrayOf("application/pdf", "image/jpeg", "image/png")) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = !busy.value,
        ) {
            // The button text already labels it, so the icon has no description.
            Icon(Icons.Outlined.UploadFile, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (busy.value) "Uploading…" else "Choose photo or PDF")
        }
        Faint("PDF, JPEG or PNG, up to 1024 KB")
        error.value?.let { Callout(it, Tone.Danger) }
    }
}
