package com.norvorix.feature.expenses.data

import com.norvorix.core.CoreContainer
import com.norvorix.core.data.remote.Http

/** Switches between the demo and the remote expense backend depending on the settings. */
class ExpenseRepository(private val core: CoreContainer) {
    /**
     * Cached together with the server URL it was built for, so a changed URL in settings yields a
     * new backend.
     */
    private var remote: Pair<String, RemoteExpenseBackend>? = null
    private val demo = DemoExpenseBackend()

    /** A backend whose HTTP client is scoped to the given company. Built fresh on
     *  every call, not cached. */
    fun backendFor(companyId: String?): ExpenseBackend =
        if (core.settings.demoMode) demo
        else RemoteExpenseBackend(core.settings.serverUrl, Http.forCompany(core.session.http, companyId))

    fun backend(): ExpenseBackend {
        if (core.settings.demoMode) return demo
        val url = core.settings.serverUrl
        val cached = remote
        if (cached != null && cached.first == url) return cached.second
        val fresh = RemoteExpenseBackend(url, core.session.http)
        remote = url to fresh
        return fresh
    }

    /**
     * The backend is looked up on every call, so toggling demo mode takes effect immediately.
     */
    suspend fun <T> call(block: suspend ExpenseBackend.() -> T): T =
        core.session.guard { backend().block() }
}
