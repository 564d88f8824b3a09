package com.norvorix.finance

import android.content.Context
import com.norvorix.core.AppIdentity
import com.norvorix.core.CoreContainer
import com.norvorix.core.data.Session
import com.norvorix.core.data.SessionGate
import com.norvorix.core.data.remote.MobileSession
import com.norvorix.finance.data.PunchSender
import com.norvorix.finance.data.local.PunchQueue
import com.norvorix.finance.data.local.QueuedPunch
import com.norvorix.finance.ui.MainActivity
import com.norvorix.finance.work.PunchUploadWorker
import com.norvorix.finance.work.ReminderWorker
import com.norvorix.feature.expenses.ExpenseModule
import java.io.File
import kotlinx.coroutines.launch

/** The staff app's container: the core plus the offline punch queue and the expenses module. */
class AppContainer(context: Context) : CoreContainer(context, IDENTITY, SessionGate.EMPLOYEE_PORTAL) {
    val queue = PunchQueue(File(app.filesDir, "punch-queue.json"))
    val punchSender = PunchSender(queue) { companyId -> if (companyId == null) session.backend() else session.backendFor(companyId) }
    val expenses = ExpenseModule(this)

    override fun onSessionReady() {
        super.onSessionReady()
        expenses.onReady()
        ReminderWorker.schedule(app)
        scope.launch { if (queue.all().any { it.state == QueuedPunch.WAITING }) PunchUploadWorker.schedule(app) }
    }

    override suspend fun clearAccountData() {
        queue.clear()
        expenses.clear()
        ReminderWorker.cancel(app)
    }

    override suspend fun mobileSessionFallback(session: Session): MobileSession? = expenses.fallbackSession(session)

    override fun unsentWarnings(): List<String> {
        val punches = queue.items.value.count { it.state == QueuedPunch.WAITING }
        return listOfNotNull(
            "$punches check-in(s) made offline have not been sent yet.".takeIf { punches > 0 },
        ) + expenses.unsentWarnings()
    }

    companion object {
        val IDENTITY = AppIdentity(
            appKey = "employee",
            displayName = "Acme Ledger",
            versionName = "1.0.0",
            versionCode = 1,
            defaultServerUrl = "http://localhost:8080",
            pushConfigured = false,
            logo = R.drawable.ic_logo,
            notificationIcon = R.drawable.ic_notification,
            launchActivity = MainActivity::class.java,
            signInSubtitle = "Attendance, leave, pay and expenses",
            signInHelp = "Use the email and password your payroll team gave you.",
            updatesChannelName = "Updates",
            updatesChannelDescription = "Approvals, reviewed check-ins, payslips and expense reports",
        )
    }
}
