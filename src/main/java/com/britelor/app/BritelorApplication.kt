package com.britelor.app

import android.app.Application
import androidx.work.Configuration

/**
 * Lets WorkManager initialize on demand where the manifest's start-up provider does not run
 * (the JVM host); on a device the provider initializes it first with the same default setup.
 */
class BritelorApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
