/*
 * Holds outbound write ops and a client-to-server id map in one QueueState, and each change copies
 * that state inside update. Ops are found by clientId, and references carrying the LOCAL prefix
 * become server ids once map has recorded them.
 */
package com.norvorix.feature.expenses.local

import java.io.File

/** Outbound queue of write ops, persisted to the given file. */
class ExpenseOpQueue(file: File) :
    JsonFileStore<QueueState>(file, QueueState.serializer(), QueueState()) {

    val ops: List<ExpenseOp> get() = value.value.ops

    val waiting: Int get() = ops.count { it.state == ExpenseOp.WAITING }

    /**
     * Checks only against ops already queued, so a new op whose clientId is already queued is
     * skipped.
     */
    suspend fun enqueue(vararg op: ExpenseOp) = update { s ->
        s.copy(ops = s.ops + op.filter { o -> s.ops.none { it.clientId == o.clientId } })
    }

    suspend fun remove(clientId: String) =
        update { s -> s.copy(ops = s.ops.filterNot { it.clientId == clientId }) }

    suspend fun change(clientId: String, f: (ExpenseOp) -> ExpenseOp) =
        update { s -> s.copy(ops = s.ops.map { if (it.clientId == clientId) f(it) else it }) }

    suspend fun map(clientId: String, serverId: String) =
        update { s -> s.copy(idMap = s.idMap + (clientId to serverId)) }

    fun resolve(ref: String?): String? = when {
        ref == null -> null
        // A LOCAL-prefixed ref resolves to null until map has stored a server id for it.
        ref.startsWith(ExpenseOp.LOCAL) -> value.value.idMap[ref.removePrefix(ExpenseOp.LOCAL)]
        else -> ref
    }

    suspend fun clear() = update { QueueState() }

    /** Ops whose report reference is, or resolves to, [reportId]. */
    fun pendingFor(reportId: String): List<ExpenseOp> =
        ops.filter { it.reportRef == reportId || resolve(it.reportRef) == reportId }
}
