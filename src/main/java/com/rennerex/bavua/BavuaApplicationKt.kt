package com.rennerex.bavua

import android.content.Context

/** The process-wide [StoreManager], accessible from any Activity. */
val Context.store: StoreManager
    get() = (applicationContext as BavuaApplication).store
