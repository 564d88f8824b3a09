package com.norvorix.finance.ui.pay

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.norvorix.core.data.remote.Declaration
import com.norvorix.core.data.remote.Proof
import com.norvorix.core.ui.common.LocalSnackbar
import com.norvorix.core.ui.common.Section
import com.norvorix.core.ui.common.act
import com.norvorix.finance.ui.common.container

@Composable
private fun Proofs(fy: String, d: Declaration, onChanged: () -> Unit) {
    val cx = LocalContext.current; val c = container(); val scope = rememberCoroutineScope(); val snackbar = LocalSnackbar.current
    // Saveable, so the chosen section survives rotation; the picker callback reads it when the
    // result arrives, so the upload goes to the section selected at that moment.
    var section by rememberSaveable { mutableStateOf("80C") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf<Proof?>(null) }
    // Uploads the picked document as a proof for the selected section.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult; error = null
        scope.act(snackbar, "Proof uploaded", { busy = it }, { error = it }) {
            val bytes = cx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // Document URIs can carry slashes in the last segment, so only the part after the last
            // '/' is kept, e.g. "primary:Docs/rent.pdf" gives "rent.pdf".
            val name = uri.lastPathSegment?.substringAfterLast('/') ?: "proof"
            c.proofs.upload(fy, section, name, cx.contentResolver.getType(uri) ?: "application/octet-stream", bytes)
            onChanged()
        }
    }
    Section("Proofs (optional)") {
        // Switching section clears any error left from an earlier upload.
        PickerField("Section", section, sectionLabels) { section = it; error = null }
    }
    confirmDelete?.let { p ->
        AlertDialog(onDismissRequest = { confirmDelete = null },
            confirmButton = { TextButton(onClick = { scope.act(snackbar, "Proof deleted", {}, {}) { c.proofs.delete(p.id); confirmDelete = null; onChanged() } }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
            title = { Text("Delete proof?") }, text = { Text(p.fileName) })
    }
}
