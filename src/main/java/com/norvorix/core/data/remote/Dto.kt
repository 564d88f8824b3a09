package com.norvorix.core.data.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** Shared JSON config — tolerant of unknown fields, never sends explicit nulls. */
val appJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // A null for a non-null field, or an unknown enum name, decodes to that field's default where
    // one exists.
    coerceInputValues = true
    encodeDefaults = true
}

// `paise("key")` reads a long, falling back to a parsed double, else 0.
fun JsonObject.paise(key: String): Long =
    (this[key] as? JsonPrimitive)?.longOrNull
        ?: (this[key] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toLong()
        ?: 0L

/**
 * Missing, nested or non-boolean values read as false.
 */
fun JsonObject.flag(key: String): Boolean =
    (this[key] as? JsonPrimitive)?.booleanOrNull ?: false

fun JsonObject.text(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull
