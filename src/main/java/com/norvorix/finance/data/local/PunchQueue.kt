package com.norvorix.finance.data.local

import com.norvorix.core.data.remote.appJson
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

/**
 * Durable local queue of punches awaiting server acknowledgment, stored as one JSON
 * file. Entries are identified by [QueuedPunch.clientId]; all access is serialized
 * through a mutex and every change is persisted before [items] is updated.
 */
class PunchQueue(private val file: File) {
    private val mutex = Mutex()
    private val serializer = ListSerializer(QueuedPunch.serializer())
    /**
     * The file is read once, on construction, outside the mutex.
     */
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<QueuedPunch>> = _items

    private fun load(): List<QueuedPunch> =
        try {
            if (file.exists()) appJson.decodeFromString(serializer, file.readText()) else emptyList()
        } catch (e: Exception) {
            // An unreadable queue file is discarded and the queue starts empty.
            emptyList()
        }

    private fun save(list: List<QueuedPunch>) {
        file.parentFile?.mkdirs()
        // Write to a temp file first, then move it over the real one.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(appJson.encodeToString(serializer, list))
        // If the rename fails, for example because the target exists, the old file is deleted and
        // the rename is retried.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
        // Published only after the write, so a thrown write leaves items at the previous list.
        _items.value = list
    }

    suspend fun all(): List<QueuedPunch> = mutex.withLock { _items.value }

    /** Appends a punch unless one with the same [QueuedPunch.clientId] is already queued. */
    suspend fun enqueue(p: QueuedPunch) {
        mutex.withLock {
            // This return exits enqueue from inside the lock, changing neither file nor items.
            if (_items.value.any { it.clientId == p.clientId }) return // already queued
            save(_items.value + p)
        }
    }

    suspend fun remove(clientId: String) {
        mutex.withLock {
            // An unknown clientId still rewrites the unchanged list.
            save(_items.value.filter { it.clientId != clientId })
        }
    }

    /** Replaces every entry with the given [clientId] by the result of [change]. */
    suspend fun update(clientId: String, change: (QueuedPunch) -> QueuedPunch) {
        mutex.withLock {
            save(_items.value.map { if (it.clientId == clientId) change(it) else it })
        }
    }

    suspend fun clear() {
        mutex.withLock { save(emptyList()) }
    }
}
