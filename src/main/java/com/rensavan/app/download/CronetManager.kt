/*
 * Lazily builds one shared Cronet engine with the HTTP cache off and QUIC, Brotli and HTTP/2 on;
 * double-checked locking keeps concurrent first calls from building two.
 */
package com.rensavan.app.download

import android.content.Context
import org.chromium.net.CronetEngine

object CronetManager {

    @Volatile
    private var instance: CronetEngine? = null

    fun getEngine(context: Context): CronetEngine {
        return instance ?: synchronized(this) {
            instance ?: buildEngine(context).also { instance = it }
        }
    }

    /**
     * Using the application context keeps the long-lived engine from holding a passed-in Activity.
     */
    private fun buildEngine(context: Context) =
        CronetEngine.Builder(context.applicationContext)
            .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISABLED, 0)
            .enableQuic(true)
            .enableBrotli(true)
            .enableHttp2(true)
            .build()
}
