/*
 * Tests ExpenseSender, which sends the ops stored in an on-disk ExpenseOpQueue to a backend in
 * order. Ops refer to earlier, unsent ops as "local:<clientId>". Once an op is sent, the queue
 * maps its client id to the server id, so later references resolve. A refused op fails every op
 * that depends on it, and the pass still ends DONE. A server error stops the pass with RETRY, and
 * a 401 gives NEEDS_AUTH; either way the ops stay waiting. The last test checks that the queue and
 * DraftStore can be reread from the same directory.
 */
package com.norvorix.feature.expenses.local

import com.norvorix.feature.expenses.data.DemoExpenseBackend
import com.norvorix.feature.expenses.data.EntryInput
import com.norvorix.feature.expenses.data.ExpenseBackend
import com.norvorix.feature.expenses.data.RemoteExpenseBackend
import com.norvorix.feature.expenses.data.ReportInput
import com.norvorix.feature.expenses.data.ReceiptUpload
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ExpenseSenderTest {
    /**
     * A new temporary directory per test instance keeps each test's queue file and drafts
     * separate.
     */
    private val dir = Files.createTempDirectory("sender").toFile()
    private val queue = ExpenseOpQueue(dir.resolve("queue.json"))
    private val uploaded = mutableListOf<String>()
    /**
     * sha256 always returns null here. upload names the file after the local receipt id, and
     * uploaded records which ids the sender reported as done.
     */
    private val receipts = object : ReceiptSource {
        override fun sha256(localId: String): String? = null
        override fun upload(localId: String, entryId: String?) = ReceiptUpload("$localId.jpg", "data:image/jpeg;base64,AAAA", entryId)
        override suspend fun uploaded(localId: String) { uploaded += localId }
    }

    /**
     * The backend is supplied through a lambda that always returns the given one.
     */
    private fun sender(backend: ExpenseBackend) = ExpenseSender(queue, receipts) { backend }

    /**
     * Builds an op with a fixed timestamp. takeIf attaches a taxi entry only to ADD_ENTRY ops and
     * the receipt id "rc" only to UPLOAD_RECEIPT ops; for any other type both stay null.
     */
    private fun op(id: String, type: String, report: ReportInput? = null, reportRef: String? = null, entryRef: String? = null) =
        ExpenseOp(
            id, type, "2026-01-05T10:00:00Z", reportRef = reportRef, entryRef = entryRef, report = report,
            entry = EntryInput(expenseTypeId = "t-taxi", date = "2026-01-05", amount = 10_000).takeIf { type == ExpenseOp.ADD_ENTRY },
            receiptId = "rc".takeIf { type == ExpenseOp.UPLOAD_RECEIPT },
        )

    @Test fun opsGoInOrderWithLocalReferencesResolved() = runBlocking {
        val demo = DemoExpenseBackend()
        // A chain of three ops: e1 refers to c1's report, and u1 refers to both c1 and e1. Each
        // reference can only be resolved after the earlier op is sent.
        queue.enqueue(
            op("c1", ExpenseOp.CREATE_REPORT, report = ReportInput("Offline trip")),
            op("e1", ExpenseOp.ADD_ENTRY, reportRef = "local:c1"),
            op("u1", ExpenseOp.UPLOAD_RECEIPT, reportRef = "local:c1", entryRef = "local:e1"),
        )
        val result = sender(demo).flush()
        assertEquals(ExpenseSender.Outcome.DONE, result.outcome)
        assertEquals(listOf("c1", "e1", "u1"), result.sent.map { it.clientId })
        // Sent ops leave the queue, but the client-to-server id mappings stay and resolve below.
        assertTrue(queue.ops.isEmpty())
        val reportId = queue.resolve("local:c1")!!
        val entry = demo.report(reportId).entries.single()
        assertEquals(queue.resolve("local:e1"), entry.id)
        // The file name comes from the upload lambda: the local id "rc" plus ".jpg".
        assertEquals("rc.jpg", entry.receipts.single().fileName)
        // uploaded was called exactly once, with the local receipt id.
        assertEquals(listOf("rc"), uploaded)
    }

    @Test fun aRefusedParentFailsItsChildren() = runBlocking {
        // c1 carries no ReportInput, so the demo backend refuses it.
        queue.enqueue(op("c1", ExpenseOp.CREATE_REPORT), op("e1", ExpenseOp.ADD_ENTRY, reportRef = "local:c1"))
        val result = sender(DemoExpenseBackend()).flush()
        // A refusal is final rather than retryable, so the pass still ends DONE.
        assertEquals(ExpenseSender.Outcome.DONE, result.outcome)
        assertEquals(listOf("c1", "e1"), result.failed.map { it.clientId })
        assertEquals("Report details missing", queue.ops[0].lastError)
        // e1 is never sent. It fails with its own message because the op it depends on was
        // refused.
        assertEquals("Not sent: an earlier change it depends on was refused", queue.ops[1].lastError)
        // Both failed ops stay in the queue with their errors, but neither counts as waiting.
        assertEquals(0, queue.waiting)
    }

    @Test fun serverTroubleStopsThePassAndExpiredSessionsAskForSignIn() = runBlocking {
        val server = MockWebServer().apply { start() }
        val remote = RemoteExpenseBackend(server.url("/").toString(), OkHttpClient())
        queue.enqueue(op("c1", ExpenseOp.CREATE_REPORT, report = ReportInput("A")), op("c2", ExpenseOp.CREATE_REPORT, report = ReportInput("B")))
        server.enqueue(MockResponse().setResponseCode(503))
        // The 503 on the first op stops the pass, so the second op is never sent.
        assertEquals(ExpenseSender.Outcome.RETRY, sender(remote).flush().outcome)
        assertEquals(1, server.requestCount)
        assertEquals(2, queue.waiting)
        // Both ops are still waiting, and the first op's attempt count has risen to 1.
        assertEquals(1, queue.ops[0].attempts)

        server.enqueue(MockResponse().setResponseCode(401))
        // A 401 ends the pass with NEEDS_AUTH and stores a sign-in message on the op. Nothing is
        // dropped.
        assertEquals(ExpenseSender.Outcome.NEEDS_AUTH, sender(remote).flush().outcome)
        assertEquals("Your session has ended. Please sign in again.", queue.ops[0].lastError)
        assertEquals(2, queue.waiting)
        server.shutdown()
    }

    @Test fun queueAndDraftsSurviveOnDisk() = runBlocking {
        queue.enqueue(op("c1", ExpenseOp.CREATE_REPORT))
        queue.map("c1", "r-9")
        // A second queue built on the same file sees both the op and the c1 to r-9 mapping.
        val reread = ExpenseOpQueue(dir.resolve("queue.json"))
        assertEquals(listOf("c1"), reread.ops.map { it.clientId })
        assertEquals("r-9", reread.resolve("local:c1"))
        // An unknown local reference resolves to null.
        assertNull(reread.resolve("local:zz"))
        // A value without the local prefix is returned unchanged.
        assertEquals("srv", reread.resolve("srv"))

        val drafts = DraftStore(dir)
        // The stored file takes its extension from the draft, so a PNG ends in .png.
        val r = drafts.add(byteArrayOf(1, 2, 3), "image/png", "a.png", com.norvorix.feature.expenses.receipts.ParsedReceipt(), emptyList(), null, "2026-01-05T10:00:00Z")
        assertTrue(r.file.name.endsWith(".png"))
        val again = DraftStore(dir)
        assertEquals(listOf(r.id), again.inbox.map { it.id })
        // A new store computes the hash from the bytes it reads back from disk.
        assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81", again.sha256(r.id))
        again.markQueued(listOf(r.id))
        // markQueued takes the draft out of the inbox. remove then deletes both the file and the
        // record.
        assertTrue(again.inbox.isEmpty())
        again.remove(r.id)
        assertTrue(!r.file.exists() && again.get(r.id) == null)
    }
}
