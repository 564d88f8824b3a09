package com.norvorix.feature.expenses.ui

import com.norvorix.feature.expenses.ExpenseModule
import com.norvorix.feature.expenses.local.ExpenseOp

/** Discards a failed op: removes it from the queue by its client id, then moves
 *  its receipt, if it has one, back to the inbox. */
suspend fun discardFailedOp(module: ExpenseModule, op: ExpenseOp) {
    // Removal runs first, so if it throws, the receipt is never moved.
    module.queue.remove(op.clientId)
    op.receiptId?.let { module.drafts.markInbox(it) }
}
