package com.rensavan.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File

/**
 * Returns true when the context is null or belongs to a destroyed or finishing activity.
 */
fun Context?.isDestroyed(): Boolean {
    if (this == null) return true
    var ctx: Context? = this
    // Views often hold wrapped contexts, so this unwraps until it finds an Activity. A context
    // with no Activity in its chain counts as alive.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) {
            return ctx.isDestroyed || ctx.isFinishing
        }
        ctx = ctx.baseContext
    }
    return false
}

/**
 * Loads a movie cover thumbnail with disk caching and fallback logic.
 * If a local thumbnail exists, it is used instantly.
 * Otherwise, it falls back to the network URL provided in coverUrl.
 */
fun ImageView.loadThumbnail(movieId: String, coverUrl: String) {
    // Glide.with throws for a destroyed Activity, so the load is skipped instead.
    if (context.isDestroyed()) return
    
    val thumbDir = context.getDir("thumbnails", Context.MODE_PRIVATE)
    val cachedThumb = File(thumbDir, "$movieId.jpg")
    
    val glideRequest = Glide.with(context)
    
    // A zero-length file counts as missing, so an empty cached write falls back to the network
    // URL.
    if (cachedThumb.exists() && cachedThumb.length() > 0) {
        // Load local thumbnail
        glideRequest.load(cachedThumb)
            .placeholder(R.drawable.bg_panel_card)
            .centerCrop()
            .into(this)
    } else {
        // Load network fallback with disk caching enabled
        glideRequest.load(coverUrl)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.bg_panel_card)
            .centerCrop()
            .into(this)
    }
}
