package com.norvorix.feature.expenses.local

import com.norvorix.core.data.remote.ApiException
import com.norvorix.feature.expenses.data.ExpenseBackend
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Works the outbound queue: sends the waiting operations to the server in the
 * order they were made.
 */
class ExpenseSender(
    private val queue: ExpenseOpQueue,
    private val receipts: ReceiptSource,
    // Resolves the backend to send an operation on, by its company id.
    private val backendFor: (String?) -> ExpenseBackend,
) {
    enum class Outcome { DONE, RETRY, NEEDS_AUTH }

    data class Result(val outcome: Outcome, val sent: List<ExpenseOp>, val failed: List<ExpenseOp>)

    suspend fun flush(): Result {
        val sent = ArrayList<ExpenseOp>()
        val failed = ArrayList<ExpenseOp>()
        /**
         * Snapshot of the waiting ops taken once per pass; each one is re-read below because
         * earlier steps may have changed its state.
         */
        for (item in queue.current().ops.filter { it.state == ExpenseOp.WAITING }) {
            // Re-read: a parent failed by an earlier step in this pass should
            // cascade to its children here, in the order they were made.
            val op = queue.current().ops.firstOrNull { it.clientId == item.clientId }
            if (op == null || op.state != "waiting") continue

            // Only "local:" refs point at queued ops, so "local:abc" is unmet if op abc has
            // failed; a server id never blocks.
            val unmetParent = listOfNotNull(op.reportRef, op.entryRef)
                .filter { it.startsWith(ExpenseOp.LOCAL) }
                .map { it.removePrefix(ExpenseOp.LOCAL) }
                .any { parentId -> queue.current().ops.any { it.clientId == parentId && it.state == ExpenseOp.FAILED } }
            if (unmetParent) {
                val msg = "Not sent: an earlier change it depends on was refused"
                queue.change(op.clientId) { it.copy(state = ExpenseOp.FAILED, lastError = msg) }
                failed += op.copy(state = ExpenseOp.FAILED, lastError = msg)
                continue
            }

            // Counted before sending, and op still holds the old count, so a first send sees 0 and
            // skips the duplicate checks while any later pass sees at least 1.
            queue.change(op.clientId) { it.copy(attempts = it.attempts + 1) }
            try {
                send(op)
                // Removed only after send returns, so an op interrupted mid-send is tried again.
                queue.remove(op.clientId)
                sent += op
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine is not recorded as a send failure.
                throw e
            } catch (e: Blocked) {
                // Stops the whole pass and leaves the op waiting, so later ops are not sent ahead
                // of it.
                return Result(Outcome.RETRY, sent, failed)
            } catch (e: Exception) {
                val err = e as? ApiException ?: ApiException(null, "unknown", e.message ?: "Could not send")
                when {
                    // Ends the pass with the op still waiting; only its error text is recorded.
                    err.isUnauthorized || err.isPortalDisabled -> {
                        queue.change(op.clientId) { it.copy(lastError = err.message) }
                        return Result(Outcome.NEEDS_AUTH, sent, failed)
                    }
                    err.isRetryable -> {
                        queue.change(op.clientId) { it.copy(lastError = err.message) }
                        return Result(Outcome.RETRY, sent, failed)
                    }
                    else -> {
                        // A refused op is marked failed and the pass goes on; its children fail
                        // through the parent check above.
                        queue.change(op.clientId) { it.copy(state = ExpenseOp.FAILED, lastError = err.message) }
                        failed += op.copy(state = ExpenseOp.FAILED, lastError = err.message)
                    }
                }
            }
        }
        return Result(Outcome.DONE, sent, failed)
    }

    private suspend fun send(op: ExpenseOp) {
        // Every queued op goes to the backend of the company it was made on.
        val backend = backendFor(op.companyId)
        // An unknown type matches no branch, so the op counts as sent and is removed.
        when (op.type) {
            "create_report" -> {
                // Already mapped to a real id (a retry after the save landed)? Move on.
                if (queue.resolve(ExpenseOp.LOCAL + op.clientId) != null) return
                val input = op.report ?: throw ApiException(422, "invalid", "Report details missing")
                val r = backend.createReport(input)
                queue.map(op.clientId, r.id)
            }

            "add_entry" -> {
                val reportId = queue.resolve(op.reportRef) ?: throw Blocked()
                val input = op.entry ?: throw ApiException(422, "invalid", "Entry details missing")
                // Already added (a retry behind a save that landed without
                // answering)? Match the entry by its stamped clientId rather
                // than creating a second one.
                if (op.attempts > 0) {
                    val existing = backend.report(reportId).entries
                        .firstOrNull { it.meta?.get("clientId")?.jsonPrimitive?.content == op.clientId }
                    if (existing != null) {
                        queue.map(op.clientId, existing.id)
                        return
                    }
                }
                // Stamp the op's clientId into the entry's metadata so a retry
                // can find this entry again instead of adding a duplicate row.
                val stamped = input.copy(
                    meta = buildJsonObject {
                        input.meta?.forEach { (k, v) -> put(k, v) }
                        // Put last, so it replaces any "clientId" key already in the entry's meta.
                        put("clientId", JsonPrimitive(op.clientId))
                    },
                )
                val saved = backend.addEntry(reportId, stamped)
                queue.map(op.clientId, saved.id)
            }

            "upload_receipt" -> {
                val reportId = queue.resolve(op.reportRef) ?: throw Blocked()
                val entryId = op.entryRef?.let { queue.resolve(it) ?: throw Blocked() }
                // Without a receipt id there is nothing to upload, and the op counts as sent.
                val receiptClientId = op.receiptId ?: return
                // First attempts skip the server-side dedup read.
                if (op.attempts > 0) {
                    // Resending the uploader's exact bytes (a retry behind an
                    // upload that landed without answering) must not add a
                    // duplicate - match on the uploaded sha instead.
                    val sha = receipts.sha256(receiptClientId)
                    if (sha != null) {
                        val already = backend.report(reportId).allReceipts.any { it.sha256 == sha }
                        if (already) {
                            receipts.uploaded(receiptClientId)
                            return
                        }
                    }
                }
                // Nothing left to upload for this receipt.
                val upload = receipts.upload(receiptClientId, entryId) ?: return
                backend.addReceipt(reportId, upload)
                receipts.uploaded(receiptClientId)
            }

            "decide" -> {
                val id = op.subjectId ?: return
                // A missing verdict is sent as "approve".
                val verdict = op.verdict ?: "approve"
                if (op.subjectType == "report") backend.decide(id, verdict, op.comment)
                else backend.decideTravel(op.subjectType ?: "travel", id, verdict, op.comment)
            }
        }
    }

    // A parent has no server id yet.
    private class Blocked : Exception()
}
