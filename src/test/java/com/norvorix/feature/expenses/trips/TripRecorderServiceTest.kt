/*
 * Robolectric test of TripRecorderService. Simulated GPS fixes go through the shadow
 * LocationManager, and the test reads the shared trip state at app.expenses.trips. The order
 * matters: grant location permission, create the notification channels, start the trip in the
 * store, then start the service so it subscribes to updates. Fixes arrive only when the main
 * looper is idled. A "stop" command ends recording and sets the trip's distance, and fixes that
 * arrive after it are ignored.
 */
package com.norvorix.feature.expenses.trips

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.norvorix.core.TestCoreApp
import com.norvorix.feature.expenses.ExpenseModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestCoreApp::class)
class TripRecorderServiceTest {
    private val app = ApplicationProvider.getApplicationContext<TestCoreApp>()
    /**
     * A getter, so each read goes through the current app container.
     */
    private val trips get() = app.expenses.trips

    /**
     * Each fix is 0.0009 degrees further north and 10 s later, in both wall-clock and
     * elapsed-realtime time. The accuracy is 5 m, so no fix counts as weak.
     */
    private fun fix(i: Int) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 18.5 + i * 0.0009; longitude = 73.8; accuracy = 5f; time = 1_000_000L + i * 10_000L
        elapsedRealtimeNanos = (1_000L + i * 10L) * 1_000_000_000L
    }

    @Test fun recordsSimulatedFixesUntilStopped() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ExpenseModule.createChannels(app)
        // The trip starts in the store with the company c1 before the service is created.
        trips.start(1_000_000L, "c1")
        val service = Robolectric.buildService(TripRecorderService::class.java).create().startCommand(0, 1)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        (0..10).forEach { locations.simulateLocation(fix(it)) }
        shadowOf(Looper.getMainLooper()).idle()
        // Fixes 0 to 10 give 11 points.
        assertEquals(11, trips.value.value.points.size)
        assertTrue(trips.value.value.recording)

        service.get().onStartCommand(Intent().setAction("stop"), 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        val trip = trips.value.value
        assertFalse(trip.recording)
        // This route matches TripDistanceTest's line(10), so the same distance is expected.
        assertEquals(0.9, trip.km, 0.05)
        assertEquals("c1", trip.companyId)
        locations.simulateLocation(fix(11))
        shadowOf(Looper.getMainLooper()).idle()
        // Fix 11 arrives after stop and is not recorded.
        assertEquals(11, trips.value.value.points.size)
    }
}
