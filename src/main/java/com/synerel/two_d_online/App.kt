/*
 * Stores the application context in AppState when the process starts.
 */
package com.synerel.two_d_online

import android.app.Application
import com.synerel.two_d_online.ledger.AppState

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppState.appContext = applicationContext
    }
}
