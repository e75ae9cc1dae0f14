package com.rennerex.bavua

import android.app.Application
import android.content.Context

import com.google.android.material.color.DynamicColors

import kotlinx.coroutines.MainScope

/**
 * Application subclass that owns the process-wide [StoreManager], created and started once
 * when the process starts.
 */
class BavuaApplication : Application() {

    lateinit var store: StoreManager
        private set

    override fun onCreate() {
        super.onCreate()
        DynamicColors.applyToActivitiesIfAvailable(this)
        AppConfig.initialize(this)
        // Built once here; reading the store extension before onCreate runs throws, because the
        // property is lateinit.
        store = StoreManager(
            play = PlayBillingClient(this),
            backend = ApiClient(this),
            scope = MainScope(),
        )
        store.start()
    }
}

/** The process-wide [StoreManager], accessible from any Activity. */
val Context.store: StoreManager
    get() = (applicationContext as BavuaApplication).store
