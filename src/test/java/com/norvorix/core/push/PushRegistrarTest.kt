package com.norvorix.core.push

import androidx.test.core.app.ApplicationProvider
import com.norvorix.core.data.Session
import com.norvorix.core.data.SessionGate
import com.norvorix.core.data.local.Settings
import com.norvorix.core.data.local.TokenStore
import com.norvorix.core.testIdentity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushRegistrarTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val settings = Settings(ctx, "http://localhost/")
    private val server = MockWebServer().apply { start() }
    private val identity = testIdentity(push = true)
    private val session = Session(settings, TokenStore(ctx), identity, "Phone", SessionGate.EMPLOYEE_PORTAL, { false }, {}, {}, {})
    private val push = PushRegistrar(ctx, settings, { session }, CoroutineScope(Dispatchers.Unconfined), "Phone", identity)

    init { settings.serverUrl = server.url("/").toString() }

    @After fun stop() = server.shutdown()

    private fun registered(token: String, route: String?) {
        settings.registeredPushToken = token
        settings.registeredPushRoute = route
    }

    @Test fun unregisterUsesTheRouteItRegisteredThroughAndClearsEitherWay() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(204))
        registered("t1", "portal")
        push.unregister()
        assertEquals("DELETE /api/portal/devices/t1", server.takeRequest().requestLine.substringBeforeLast(' '))
        assertNull(settings.registeredPushToken)

        server.enqueue(MockResponse().setResponseCode(500))
        registered("t2", "mobile")
        push.unregister()
        assertEquals("DELETE /api/mobile/devices/t2", server.takeRequest().requestLine.substringBeforeLast(' '))
        assertNull(settings.registeredPushToken)
        assertNull(settings.registeredPushRoute)
    }

    @Test fun registerStaysDormantWithoutAFirebaseApp() = runBlocking {
        push.register()
        assertEquals(0, server.requestCount)
        assertNull(settings.pushToken)
    }
}
