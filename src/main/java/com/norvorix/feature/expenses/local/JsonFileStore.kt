package com.norvorix.feature.expenses.local

import com.norvorix.core.data.remote.appJson
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlin.io.readText
import kotlin.io.writeText

/**
 * A small JSON file store: the whole value lives in a single JSON file,
 * exposed as a [StateFlow] so UIs observe it, and every mutation goes
 * through [update], serialized on one mutex.
 */
open class JsonFileStore<T>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val empty: T,
) {
    private val mutex = Mutex()

    private val _value = MutableStateFlow(load())
    val value: StateFlow<T> = _value

    suspend fun current(): T = mutex.withLock { _value.value }

    /** Atomically read-modify-write. Persists before emitting. Returns the new value. */
    suspend fun update(change: (T) -> T): T = mutex.withLock {
        val updated = change(_value.value)
        save(updated)
        updated
    }

    private fun load(): T = try {
        if (file.exists()) appJson.decodeFromString(serializer, file.readText()) else empty
    } catch (e: Exception) {
        // A corrupt or unreadable file yields empty instead of failing construction; the next
        // update overwrites it.
        empty
    }

    private fun save(v: T) {
        file.parentFile?.mkdirs()
        // Write to a temporary file first, then move it over the target.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(appJson.encodeToString(serializer, v))
        // renameTo can return false when the target already exists, so the old file is deleted and
        // the move retried.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
        // Emitted only after the write, so if encoding or writeText throws, observers keep the old
        // value and the exception leaves update.
        _value.value = v
    }
}
