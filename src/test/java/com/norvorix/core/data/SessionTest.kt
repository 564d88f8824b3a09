package com.norvorix.core.data

import androidx.test.core.app.ApplicationProvider
import com.norvorix.core.data.local.Settings
import com.norvorix.core.data.local.TokenStore
import com.norvorix.core.data.remote.ApiException
import com.norvorix.core.testIdentity
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = Settings(ctx, "http://localhost/")
    private val tokens = TokenStore(ctx)
    private val server = MockWebServer()
    private val routes = mutableMapOf<String, MockResponse>()

    private fun session(version: String = "1.0.0") =
        Session(settings, tokens, testIdentity(version), "Phone", SessionGate.EMPLOYEE_PORTAL, { false }, {}, {}, {})

    private fun remote() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                routes[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        settings.serverUrl = server.url("/").toString()
        routes["/api/auth/mobile/signin"] = json("""{"token":"tok-1","user":{"email":"a@b.c","name":"A"}}""")
    }

    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    @After fun stop() = runCatching { server.shutdown() }.let { }

    @Test fun demoSessionSignsInRestoresAndSignsOut() = runBlocking {
        settings.demoMode = true
        val s = session()
        s.start()
        assertEquals(SessionState.SignedOut(), s.state.value)
        s.signIn("anyone@example.com", "x")
        assertEquals(SessionState.Ready(), s.state.value)
        assertEquals("Asha Verma", settings.userName)

        val again = session()
        again.start()
        assertEquals(SessionState.Ready(), again.state.value)
        assertEquals("demo-token", again.token)

        again.signOut()
        assertTrue(again.state.value is SessionState.SignedOut)
        assertNull(tokens.readPlain())
        assertNull(settings.userName)
        assertTrue(settings.demoMode)
    }

    @Test fun remoteSignInKeepsBearerAndA401Expires() = runBlocking {
        remote()
        routes["/api/portal/app-config"] = json("""{"companies":[{"id":"c1","name":"One"}]}""")
        val s = session()
        s.signIn("a@b.c", "pw")
        assertEquals(SessionState.Ready(), s.state.value)
        val signIn = server.takeRequest()
        assertEquals("POST", signIn.method)
        assertTrue(signIn.body.readUtf8().contains("\"email\":\"a@b.c\""))
        assertEquals("Bearer tok-1", server.takeRequest().getHeader("Authorization"))

        routes["/api/portal/home"] = json("{}", 401)
        val err = runCatching { s.api { home() } }.exceptionOrNull()
        assertTrue(err is ApiException)
        assertEquals(SessionState.SignedOut("Your session has ended. Please sign in again."), s.state.value)
        assertNull(tokens.readPlain())
    }

    @Test fun portalDisabledSignsOut() = runBlocking {
        remote()
        routes["/api/portal/app-config"] = json("""{"error":{"code":"portal_disabled","message":"Portal is off"}}""", 403)
        val s = session()
        s.signIn("a@b.c", "pw")
        assertEquals(SessionState.SignedOut("Portal is off"), s.state.value)
        assertNull(s.token)
    }

    @Test fun serverMinimumAboveAppVersionRequiresUpdate() = runBlocking {
        remote()
        routes["/api/portal/app-config"] = json("""{"minAppVersion":{"android":"2.0.0"}}""")
        val s = session("1.0.0")
        s.signIn("a@b.c", "pw")
        assertEquals(SessionState.UpdateRequired("2.0.0"), s.state.value)
    }

    @Test fun severalCompaniesAskForAChoice() = runBlocking {
        remote()
        routes["/api/portal/app-config"] = json("""{"companies":[{"id":"c1","name":"One"},{"id":"c2","name":"Two"}]}""")
        val s = session()
        s.signIn("a@b.c", "pw")
        val state = s.state.value as SessionState.ChooseCompany
        assertEquals(listOf("c1", "c2"), state.companies.map { it.id })
        s.chooseCompany("c2")
        assertEquals(SessionState.Ready(), s.state.value)
        assertEquals("c2", settings.companyId)

        // After an expiry another user signs in while the config can't be fetched: the first
        // account's companies are not offered to them.
        routes["/api/portal/home"] = json("{}", 401)
        runCatching { s.api { home() } }
        routes["/api/portal/app-config"] = json("{}", 500)
        s.signIn("b@b.c", "pw")
        assertEquals(SessionState.Ready(), s.state.value)
        assertTrue(s.companies().isEmpty())
    }
}
