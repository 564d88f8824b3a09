package com.norvorix.core.device

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** One position reading; [accuracy] in metres. */
data class Fix(val lat: Double, val lng: Double, val accuracy: Double)

/** The device's current position, from the platform's LocationManager. */
class LocationClient(private val context: Context, private val appName: String) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun hasPermission(): Boolean = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** A fresh fix; throws with a sentence for the user when none can be had. */
    @SuppressLint("MissingPermission")
    suspend fun current(): Fix {
        if (!hasPermission()) throw IllegalStateException("Allow $appName to use your location.")
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) }
            ?: throw IllegalStateException("Turn on location to continue.")
        val location = withTimeoutOrNull(30_000) {
            suspendCancellableCoroutine<Location?> { cont ->
                val signal = CancellationSignal()
                cont.invokeOnCancellation { signal.cancel() }
                LocationManagerCompat.getCurrentLocation(manager, provider, signal, ContextCompat.getMainExecutor(context)) {
                    cont.resume(it)
                }
            }
        } ?: throw IllegalStateException("Could not get your location. Try again outdoors or near a window.")
        return Fix(location.latitude, location.longitude, location.accuracy.toDouble())
    }
}
