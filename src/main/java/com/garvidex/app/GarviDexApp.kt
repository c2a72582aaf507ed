/*
 * Builds one UpdateManager when the process starts and starts it at once, exposing it to the rest
 * of the app read-only.
 */
package com.garvidex.app

import android.app.Application

class GarviDexApp : Application() {

    lateinit var updateManager: UpdateManager
        private set

    override fun onCreate() {
        super.onCreate()
        updateManager = UpdateManager(
            context = this,
            updateJsonUrl = System.getProperty("garvidex.update.url") ?: "https://app-updates.example/update.json",
        )
        updateManager.start()
    }
}
