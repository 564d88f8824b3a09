package com.norvorix.feature.expenses.ui

/**
 * Per-item lambda of the report list's items that returns null for every item.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        // Returns null for any input, including null, without inspecting the item.
        return null
    }
}
