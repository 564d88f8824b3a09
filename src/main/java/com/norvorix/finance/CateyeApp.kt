package com.norvorix.finance

import android.app.Application
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.work.Configuration
import com.norvorix.core.CoreContainer
import com.norvorix.core.CoreHost
import com.norvorix.core.push.Notifications
import com.norvorix.feature.expenses.ExpenseHost
import com.norvorix.feature.expenses.ExpenseModule

/**
 * The staff app: hosts the [AppContainer] for the core, the HR screens and the expenses feature, and
 * gives WorkManager and CameraX their configuration (the libraries' own start-up entries are not merged here).
 */
class CateyeApp : Application(), CoreHost, ExpenseHost, Configuration.Provider, CameraXConfig.Provider {
    val container: AppContainer by lazy { AppContainer(this) }
    override val core: CoreContainer get() = container
    override val expenses: ExpenseModule get() = container.expenses
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
    override fun getCameraXConfig(): CameraXConfig = Camera2Config.defaultConfig()

    override fun onCreate() {
        super.onCreate()
        Notifications.createUpdatesChannel(this)
        Notifications.createChannel(
            this, Notifications.CHANNEL_REMINDERS, "Shift reminders",
            "Check-in and check-out reminders at your shift times",
        )
        Notifications.createChannel(
            this, Notifications.CHANNEL_SYNC, "Offline sync",
            "Check-ins and expense changes made offline and sent later",
        )
        ExpenseModule.createChannels(this)
    }
}
