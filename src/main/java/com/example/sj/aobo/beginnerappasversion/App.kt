/*
 * Runs once per process before any screen. It sets the address Api builds every URL from, gives
 * SpCache and ToastUtil the application context, then registers one UserService with Koin so every
 * screen shares the same login.
 */
package com.example.sj.aobo.beginnerappasversion

import android.app.Application
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import service.Api
import service.UserService
import util.SpCache
import util.ToastUtil

/** Starts the app: the server's address, Koin's UserService, and the context of SpCache and ToastUtil. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Api.baseUrl = getString(R.string.base_url)
        SpCache.init(this)
        ToastUtil.init(this)
        startKoin { modules(module { single { UserService() } }) }
    }

    override fun onTerminate() {
        stopKoin()
        super.onTerminate()
    }
}
