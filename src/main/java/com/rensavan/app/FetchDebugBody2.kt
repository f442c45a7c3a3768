package com.rensavan.app

import okhttp3.Request

/**
 * Blocking call; an absent body falls back to an empty JSON object.
 */
fun fetchDebugBody2(activity: MovieDetailActivity, debugUrl: String): String {
    return activity.client.newCall(Request.Builder().url(debugUrl).build()).execute().body?.string() ?: "{}"
}
