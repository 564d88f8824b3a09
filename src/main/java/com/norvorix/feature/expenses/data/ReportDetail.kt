package com.norvorix.feature.expenses.data

import kotlinx.serialization.Serializable

/**
 * Every field but report has a default, so decoding accepts JSON that omits them.
 */
@Serializable
data class ReportDetail(
    val report: ReportRow,
    val employee: ReportEmployee = ReportEmployee(),
    val policy: NamedRef? = null,
    val entries: List<EntryRow> = emptyList(),
    val unattachedReceipts: List<Receipt> = emptyList(),
    val approvals: List<ApprovalRow> = emptyList(),
    val actions: List<ActionRow> = emptyList(),
) {
    /** Every receipt on the report — attached to an entry, itemisation, or floating. */
    val allReceipts: List<Receipt>
        get() = buildList {
            // The list is rebuilt on every read, so repeated access inside loops repeats the walk.
            entries.forEach { e ->
                addAll(e.receipts)
                // Itemisation receipts follow their entry's own receipts.
                e.itemisations.forEach { addAll(it.receipts) }
            }
            // Floating receipts come last; nothing removes duplicates.
            addAll(unattachedReceipts)
        }

    /** Entries flagged as needing justification. */
    val needsJustification: List<EntryRow> get() = entries.filter { it.needsJustification }

    /** Hard-severity violations across all entries and their itemisations. */
    val hardBlocks: List<Pair<EntryRow, Violation>>
        get() = entries.flatMap { e ->
            (e.violations + e.itemisations.flatMap { it.violations })
                .filter { it.severity == "hard" }
                .map { e to it }
        }
}
