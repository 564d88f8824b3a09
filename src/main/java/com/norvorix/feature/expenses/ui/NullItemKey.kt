package com.norvorix.feature.expenses.ui

/**
 * NullItemKey. Per-item lambda of the report list's items that returns null for every item.
 */
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        // Returns null for any input, including null, without inspecting the item.
        return null
    }
}
