package com.norvorix.feature.expenses

/** Supplies the [ExpenseModule] to the expenses feature. */
public interface ExpenseHost {
    /**
     * Declared val, so the feature only reads the module and never replaces it.
     */
    public val expenses: ExpenseModule
}
