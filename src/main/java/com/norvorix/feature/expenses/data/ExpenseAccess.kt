package com.norvorix.feature.expenses.data

import com.norvorix.core.data.remote.MobileSession

/**
 * What the signed-in user can do, derived from the session's employee record,
 * approver flag and permission strings. The role flags drive the tab bar.
 */
data class ExpenseAccess(
    val claims: Boolean,        // the session carries an employee record — can file/view own reports
    val approvals: Boolean,     // this user is an expense approver with an employee record
    val finance: Boolean,       // expenses.read OR expenses.process — can see the book
    /** Holds `expenses.process`. [finance] == can review. */
    val financeCanProcess: Boolean,
    /** Name to seed the new-claim form: the employee's, else the user's non-blank name, else null. */
    val employeeName: String? = null,
    /** Portal edition, "full" by default. */
    val edition: String = "full",
) {
    /** True when the user has no expense surface at all. */
    val nothing: Boolean get() = !claims && !approvals && !finance

    /**
     * Bottom-nav tabs in order. Home and More are universal; the rest
     * appear only for the roles that need them.
     */
    fun expenseAppTabs(): List<String> = buildList {
        // Home always comes first and More always last, so the list holds 2 to 5 tabs; a user with
        // no role at all (see nothing) still gets Home and More.
        add(TAB_HOME)
        if (claims) add(TAB_REPORTS)
        if (approvals) add(TAB_APPROVALS)
        if (finance) add(TAB_FINANCE)
        add(TAB_MORE)
    }

    companion object {
        /** Bottom-nav route strings for Expenses. */
        const val TAB_HOME = "home"
        const val TAB_REPORTS = "reports"
        const val TAB_APPROVALS = "approvals"
        const val TAB_FINANCE = "finance"
        const val TAB_MORE = "more"

        /**
         * An approver flag without an employee record grants no approvals tab, while finance needs
         * no employee record.
         */
        fun from(s: MobileSession): ExpenseAccess {
            // Computed once because it feeds two flags: holding only expenses.process still sets
            // finance, so financeCanProcess never holds without finance.
            val processingEnabled = "expenses.process" in s.permissions
            return ExpenseAccess(
                // Filing claims needs an employee record.
                claims = s.employee != null,
                approvals = s.isApprover && s.employee != null,
                // Finance covers both reviewing (`expenses.read`) and processing (`.process`);
                // processing controls are gated separately by [financeCanProcess].
                finance = "expenses.read" in s.permissions || processingEnabled,
                financeCanProcess = processingEnabled,
                // Seed the claim form from whichever name the session carries.
                employeeName = s.employee?.name ?: s.user.name.takeIf { it.isNotBlank() },
                edition = s.edition,
            )
        }
    }
}
