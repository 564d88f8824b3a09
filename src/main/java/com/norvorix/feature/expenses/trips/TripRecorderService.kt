/*
 * Records a mileage trip from a foreground location service. start launches the service;
 * onStartCommand posts the ongoing notification, goes foreground and registers for GPS updates
 * once; each fix then becomes a TripPoint appended to the trips store. stop sends the stop action,
 * which marks the trip ended before the service stops itself. onDestroy unregisters the listener
 * and cancels the scope that runs every store write on the main thread.
 */
package com.norvorix.feature.expenses.trips

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.norvorix.core.CoreHost
import com.norvorix.core.push.Notifications
import com.norvorix.feature.expenses.ExpenseHost
import com.norvorix.feature.expenses.ExpenseModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Records a GPS mileage trip in the foreground: every location fix is appended to the module's
 * [TripStore] until [stop]. In battery-saver mode it asks for fewer fixes.
 */
class TripRecorderService : Service(), LocationListener {
    /**
     * SupervisorJob keeps one failed store write from cancelling the others; cancelling in
     * onDestroy drops writes still pending.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Looked up on every use through the application, which must implement ExpenseHost.
     */
    private val trips get() = (application as ExpenseHost).expenses.trips
    /**
     * Guards against registering the listener twice when onStartCommand runs again on the same
     * instance.
     */
    private var listening = false

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop path skips startForeground and stores the end time before stopSelf runs.
        if (intent?.action == ACTION_STOP) {
            scope.launch {
                trips.stop(System.currentTimeMillis())
                stopSelf()
            }
            return START_NOT_STICKY
        }
        val notification = NotificationCompat.Builder(this, ExpenseModule.CHANNEL_TRIPS)
            .setSmallIcon((application as CoreHost).core.identity.notificationIcon)
            .setContentTitle("Recording a mileage trip")
            .setContentText("Tap to open the trip.")
            .setOngoing(true)
            .setContentIntent(Notifications.tapIntent(this, null, NOTIFICATION_ID))
            .build()
        // From API 29, the location foreground-service type is passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else startForeground(NOTIFICATION_ID, notification)
        if (!listening) {
            val lowPower = (getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
            val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Fixes come every 3 s or 10 m, or every 15 s or 50 m in battery saver; the power mode
            // is read only once, at registration.
            try {
                manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, if (lowPower) 15_000L else 3_000L, if (lowPower) 50f else 10f, this,
                )
                listening = true
            } catch (e: SecurityException) {
                stopSelf()
                return START_NOT_STICKY
            }
            scope.launch { trips.setLowPower(lowPower) }
        }
        // After a restart by the system, the intent is null, which takes the recording path and
        // registers again on the new instance.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // Speed is null when the fix carries none.
        val point = TripPoint(
            location.latitude, location.longitude, location.time,
            location.accuracy, if (location.hasSpeed()) location.speed else null,
        )
        scope.launch { trips.add(point) }
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Notification and tap intent share one fixed id, so repeated starts replace the same
         * notification.
         */
        private const val NOTIFICATION_ID = 4711
        private const val ACTION_STOP = "stop"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, TripRecorderService::class.java))
        }

        /** Ends the recording; the trip is kept for claiming. */
        fun stop(context: Context) {
            context.startService(Intent(context, TripRecorderService::class.java).setAction(ACTION_STOP))
        }
    }
}
