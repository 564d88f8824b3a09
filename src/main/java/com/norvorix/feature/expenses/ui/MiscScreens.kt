/*
 * Shows one receipt file and a settings block for expense data kept on the device. ReceiptScreen
 * loads the file through rememberX and LoadView. Images are decoded and drawn inline; any other
 * type is shown as its name and size. Open and Share write the bytes to the cache first, then hand
 * that file to Files. ExpenseSettingsSection reads the queue and drafts state from expenseModule,
 * counts waiting and failed ops, and offers a sync or a removal of the failed ones.
 */
package com.norvorix.feature.expenses.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norvorix.core.device.Files
import com.norvorix.core.ui.common.Callout
import com.norvorix.core.ui.common.Faint
import com.norvorix.core.ui.common.LoadView
import com.norvorix.core.ui.common.Section
import com.norvorix.feature.expenses.local.ExpenseOp

/** Raw receipt: images inline, anything else as a file that can be opened or shared. */
@Composable
fun ReceiptScreen(id: String, finance: Boolean) {
    val ctx = LocalContext.current
    val load = rememberX("x-receipt", id, finance) { repo.call { receipt(id, finance) } }
    LoadView(load) { f ->
        item {
            if (f.mime.startsWith("image/")) {
                // remember(f) keeps the decoded bitmap for this loaded file, so recomposition does
                // not decode the bytes again. decodeByteArray gives null for data it cannot
                // decode.
                val bmp = remember(f) {
                    BitmapFactory.decodeByteArray(f.bytes, 0, f.bytes.size)?.asImageBitmap()
                }
                // When decoding fails the image item is empty, but the Open and Share buttons
                // below still appear.
                if (bmp != null) {
                    Image(bmp, contentDescription = f.fileName, modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.FillWidth)
                }
            } else {
                // Integer division rounds down, so a 1,500-byte file shows as 1 KB and anything
                // under 1,024 bytes shows as 0 KB.
                Callout("${f.fileName} (${f.bytes.size / 1024} KB)")
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every tap writes the bytes to the cache again before opening, so the file that
                // gets opened is built from the data loaded here.
                OutlinedButton(onClick = {
                    Files.open(ctx, Files.saveToCache(ctx, f.fileName, f.bytes), f.mime)
                }, content = { Icon(Icons.Default.OpenInNew, null); Text("Open") })
                OutlinedButton(onClick = {
                    Files.share(ctx, Files.saveToCache(ctx, f.fileName, f.bytes), f.mime, "Share receipt")
                }, content = { Icon(Icons.Default.Share, null); Text("Share") })
            }
        }
    }
}

/** Pending expense changes and captured receipts stored on this device; hidden when there are none. */
@Composable
fun ExpenseSettingsSection() {
    val x = expenseModule()
    val queueState by x.queue.value.collectAsState()
    val drafts by x.drafts.value.collectAsState()
    val scope = rememberCoroutineScope()
    // Waiting ops are only counted, but failed ops are kept as a list because the clear button
    // needs each op's clientId.
    val waiting = queueState.ops.count { it.state == ExpenseOp.WAITING }
    val offline = queueState.ops.filter { it.state == ExpenseOp.FAILED }
    // With 0 waiting ops, 0 failed ops and no drafts, the whole section is skipped and nothing is
    // drawn.
    if (waiting == 0 && offline.isEmpty() && drafts.isEmpty()) return
    Section("Expenses on this phone") {
        if (waiting > 0) Faint("$waiting change(s) waiting to send.")
        if (drafts.isNotEmpty()) Faint("${drafts.size} captured receipt(s) stored.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (waiting > 0) {
                OutlinedButton(onClick = { x.syncSoon() },
                    content = { Icon(Icons.Default.CloudUpload, null); Text("Flush now") })
            }
            // Failed ops have no line of text of their own; their count appears only in this
            // button's label.
            if (offline.isNotEmpty()) {
                // Removal walks the list of failed ops from this composition, one clientId at a
                // time, inside a coroutine from the composable's remembered scope.
                OutlinedButton(onClick = {
                    scope.launchCatching { offline.forEach { x.queue.remove(it.clientId) } }
                }, content = { Text("Clear ${offline.size} refused") })
            }
        }
    }
}
