/*
 * Runs ExpenseSyncWorker once in demo mode. The queue holds one valid op and one that the demo
 * backend refuses because it has no ReportInput. The worker must send the queue and report
 * success. The sent op leaves the queue, while the refused one stays and produces exactly one
 * notification. Permission, the sync channel, demo mode and sign-in are all set up before the
 * queue is filled. The notification text joins the op's label with its stored error.
 */
package com.norvorix.feature.expenses.work

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.norvorix.core.TestCoreApp
import com.norvorix.core.push.Notifications
import com.norvorix.feature.expenses.data.ReportInput
import com.norvorix.feature.expenses.local.ExpenseOp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestCoreApp::class)
class ExpenseSyncWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<TestCoreApp>()

    @Test fun sendsTheQueueAndNotifiesEachRefusedChange() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Notifications need the permission granted above and the "sync" channel to be posted.
        Notifications.createChannel(app, "sync", "Sync", "")
        app.core.settings.demoMode = true
        app.core.session.signIn("asha@example.com", "x")
        app.expenses.queue.enqueue(
            ExpenseOp("c1", ExpenseOp.CREATE_REPORT, "2026-01-05T10:00:00Z", report = ReportInput("Offline trip")),
            ExpenseOp("c2", ExpenseOp.CREATE_REPORT, "2026-01-05T10:01:00Z", label = "Broken report"),
        )
        val result = TestListenableWorkerBuilder<ExpenseSyncWorker>(app).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        // c1 was sent and removed. c2 was refused and stays, with its error kept.
        assertEquals(listOf("c2"), app.expenses.queue.ops.map { it.clientId })
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        // The text is the op's label, a colon, then the refusal message.
        assertEquals("Broken report: Report details missing", shadowOf(posted).contentText)
    }
}
