/*
 * Keeps captured receipts on the device. Each receipt's bytes go to their own file under the
 * receipts directory, and a LocalReceipt entry holding that path, the parsed data and the state
 * goes into the manifest list. Changes go through update with a function of the current list, and
 * reads use value.value.
 */
package com.norvorix.feature.expenses.local

import com.norvorix.feature.expenses.receipts.ParsedReceipt
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer

/**
 * Drafted receipts: captured/parsed receipts kept on the device.
 * Persisted as a JSON manifest; each receipt's file bytes live in the "receipts" subdirectory of the store directory.
 */
class DraftStore(private val dir: File) :
    JsonFileStore<List<LocalReceipt>>(File(dir, "receipts.json"), ListSerializer(LocalReceipt.serializer()), emptyList()) {

    private val files = File(dir, "receipts").apply { mkdirs() }

    suspend fun add(
        bytes: ByteArray, mime: String, fileName: String, parsed: ParsedReceipt,
        text: List<String>, companyId: String?, capturedAt: String, state: String = LocalReceipt.INBOX,
    ): LocalReceipt {
        val id = UUID.randomUUID().toString()
        // Any MIME type other than PDF or PNG is saved as jpg; for example, image/webp gives
        // "<id>.jpg".
        val ext = when (mime) {
            "application/pdf" -> "pdf"
            "image/png" -> "png"
            else -> "jpg"
        }
        // The bytes are written before the manifest is updated, so a failed write adds no entry.
        val file = File(files, "$id.$ext").apply { writeBytes(bytes) }
        val r = LocalReceipt(id, fileName, mime, file.absolutePath, bytes.size.toLong(), capturedAt, companyId, parsed, text, state)
        update { it + r }
        return r
    }

    fun get(id: String): LocalReceipt? = value.value.firstOrNull { it.id == id }

    val inbox: List<LocalReceipt> get() = value.value.filter { it.state == LocalReceipt.INBOX }

    suspend fun markQueued(ids: Collection<String>) =
        update { list -> list.map { if (it.id in ids) it.copy(state = LocalReceipt.QUEUED) else it } }

    suspend fun markInbox(id: String) =
        update { list -> list.map { if (it.id == id) it.copy(state = LocalReceipt.INBOX) else it } }

    suspend fun remove(id: String) {
        get(id)?.file?.delete()
        update { list -> list.filterNot { it.id == id } }
    }

    suspend fun clear() {
        // Deletes every file in the directory, whether or not the manifest lists it; listFiles
        // gives null if the directory is missing.
        files.listFiles()?.forEach { it.delete() }
        update { emptyList() }
    }

    /**
     * Returns null for an unknown id or a missing file; otherwise lowercase hex with two digits
     * per byte, so 64 characters.
     */
    fun sha256(id: String): String? {
        val file = get(id)?.file?.takeIf { it.exists() } ?: return null
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
