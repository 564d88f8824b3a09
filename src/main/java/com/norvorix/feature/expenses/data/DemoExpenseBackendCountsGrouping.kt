package com.norvorix.feature.expenses.data

/**
 * Groups demo reports by the status of their row.
 */
class DemoExpenseBackendCountsGrouping(
    private val source: Iterable<DemoExpenseBackend.DemoReport>,
) : Grouping<DemoExpenseBackend.DemoReport, String> {
    /**
     * Each grouping operation pulls a fresh iterator, so the source must be re-iterable.
     */
    override fun sourceIterator(): Iterator<DemoExpenseBackend.DemoReport> = source.iterator()
    override fun keyOf(element: DemoExpenseBackend.DemoReport): String = element.row.status
}
