package com.norvorix.feature.expenses.ui

import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.data.remote.appJson
import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.MileageMeta
import com.norvorix.feature.expenses.data.PerDiemMeta
import com.norvorix.feature.expenses.local.ExpenseOp
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

private fun mileageMetaJson(m: MileageMeta): JsonObject = buildJsonObject {
    put("mileage", appJson.encodeToJsonElement(MileageMeta.serializer(), m))
}

private fun perDiemMetaJson(m: PerDiemMeta): JsonObject = buildJsonObject {
    put("perDiem", appJson.encodeToJsonElement(PerDiemMeta.serializer(), m))
}

/** Save an allowance entry online, falling back to the offline queue. */
private suspend fun saveAllowance(
    x: ExpenseModule, reportId: String, entryId: String?, body: EntryInput, label: String?,
): Boolean = try {
    // Ids starting with "local:" skip the server call and throw a network error, so the entry
    // takes the same catch path as a lost connection.
    if (reportId.startsWith("local:")) throw ApiException.network()
    if (entryId != null) x.repo.call { it.updateEntry(reportId, entryId, body) }
    else x.repo.call { it.addEntry(reportId, body) }
    true
} catch (t: Throwable) {
    // Only new entries are queued; a failed update, or any other error, is rethrown.
    if (isOffline(t) && entryId == null) {
        x.enqueue(ExpenseOp(UUID.randomUUID().toString(), "add_entry",
            Instant.now().toString(), x.core.settings.companyId, label, reportId, body = body))
        // False means the entry was queued, not saved online.
        false
    } else throw t
}
