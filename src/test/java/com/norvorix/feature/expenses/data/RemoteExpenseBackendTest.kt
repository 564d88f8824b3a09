/*
 * Runs RemoteExpenseBackend against a MockWebServer and checks each call's HTTP method, path,
 * query and JSON body, as well as how the reply is read. answer() queues one canned response
 * before a call. request() takes the next recorded request and formats it as "METHOD path body",
 * trimmed so a body-less GET ends at its path. Responses and requests are both consumed first in,
 * first out. So every call needs exactly one answer() before it and one request() after it, or
 * later assertions read the wrong request.
 */
package com.norvorix.feature.expenses.data

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The calls that once landed back on the backend's own methods reach their endpoints. */
class RemoteExpenseBackendTest {
    /**
     * The server starts when the test instance is built, and stop() shuts it down after each test.
     */
    private val server = MockWebServer().apply { start() }
    private val remote = RemoteExpenseBackend(server.url("/").toString(), OkHttpClient())

    @After fun stop() = server.shutdown()

    private fun answer(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    /**
     * takeRequest blocks until a request has arrived, so this must follow the call that sends it.
     */
    private fun request(): String = server.takeRequest().let { "${it.method} ${it.path} ${it.body.readUtf8()}".trim() }

    @Test fun bulkApprovalsPostingsCardsAndDecisionsReachTheServer() = runBlocking {
        answer("""{"approved":2,"results":[{"id":"a","ok":true},{"id":"b","ok":true}]}""")
        assertEquals(2, remote.bulkApprove(listOf("a", "b"), "ok").approved)
        assertEquals("""POST /api/portal/expenses/approvals/bulk-approve {"ids":["a","b"],"comment":"ok"}""", request())

        answer("""{"approved":1,"results":[{"id":"a","ok":true}]}""")
        assertEquals(1, remote.bulkApprovePayment(listOf("a")).approved)
        assertEquals("""POST /api/expenses/reports/bulk-approve-payment {"ids":["a"]}""", request())

        answer("[]")
        assertTrue(remote.postings(listOf("a", "b")).isEmpty())
        // The ids are joined with a comma, which is percent-encoded in the query as %2C.
        assertEquals("GET /api/expenses/accounting/postings?docIds=a%2Cb", request())
        answer("{}", 404)
        // A 404 reply yields an empty list rather than an exception.
        assertTrue(remote.postings(listOf("a")).isEmpty())
        // Drains the 404 request so the next assertion reads the cards request.
        request()

        answer("""{"cards":[],"transactions":[{"id":"t1","amount":500}]}""")
        assertEquals(500L, remote.cards(all = true).transactions.single().amount)
        // all = true is sent as all=1.
        assertEquals("GET /api/portal/expenses/cards/transactions?all=1", request())

        answer("", 204)
        // An empty 204 reply is accepted. The action goes in the path and the comment goes in the
        // JSON body.
        remote.decide("r9", "send-back", "Missing bill")
        assertEquals("""POST /api/portal/expenses/approvals/r9/send-back {"comment":"Missing bill"}""", request())
    }
}
