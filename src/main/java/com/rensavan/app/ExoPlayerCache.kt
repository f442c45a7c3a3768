/*
 * Lazily builds one process-wide media SimpleCache on first request and returns that same instance
 * on every later call; the cache field stays null until getInstance has run once.
 */
package com.rensavan.app

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * ExoPlayerCache — Manages a singleton SimpleCache for ExoPlayer.
 */
@UnstableApi
object ExoPlayerCache {
    var cache: SimpleCache? = null
        private set

    /**
     * Synchronized so two threads cannot both see a null cache and each build a SimpleCache over
     * the same folder.
     */
    @Synchronized
    fun getInstance(context: Context): SimpleCache {
        if (cache == null) {
            val cacheDir = File(context.cacheDir, "exoplayer_media_cache")
            // Least recently used spans are evicted once stored content exceeds 200 * 1024 * 1024
            // = 209,715,200 bytes.
            val evictor = LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024L) // 200 MB cap for ExoPlayer cache
            val databaseProvider = StandaloneDatabaseProvider(context)
            cache = SimpleCache(cacheDir, evictor, databaseProvider)
        }
        return cache!!
    }
}
